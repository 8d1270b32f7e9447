// Stand-in for iTrus' crypto API: Base64 decoding (line breaks allowed).
package com.itrus.util;

public class Base64 {
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
