// Stand-in for iTrus' crypto API: a distinguished name's items, by key (CN, O, OU, E, ...).
package com.itrus.cert;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Names extends Hashtable<String, Vector<String>> {
	Names(X500Name name) {
		for (RDN rdn : name.getRDNs()) {
			for (AttributeTypeAndValue item : rdn.getTypesAndValues()) {
				String key = Objects.toString(BCStyle.INSTANCE.oidToDisplayName(item.getType()), item.getType().getId());
				computeIfAbsent(key, k -> new Vector<>()).add(IETFUtils.valueToString(item.getValue()));
			}
		}
	}

	public String getItem(String key) {
		Vector<String> items = get(key);
		return items == null ? null : items.firstElement();
	}

	public Vector<String> getItems(String key) {
		return get(key);
	}
}
