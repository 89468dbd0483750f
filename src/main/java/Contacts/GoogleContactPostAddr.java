/*
 * Wraps each structured postal address of a Google contact entry in an Address and adds it to the
 * inherited AddrList, keyed by the type Address derives from its rel.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.AbstractMap;

class GoogleContactPostAddr extends BaseContactPostAddr
{
	private ContactEntry _googleDoc;


	public GoogleContactPostAddr(ContactEntry googleDoc, GoogleContact parent)
	{
		super(parent);
		this._googleDoc = googleDoc;
		
		// Addresses
		for (StructuredPostalAddress addr: googleDoc.getStructuredPostalAddresses())
			this.AddrList.add(new AbstractMap.SimpleEntry(Address.GetTypeByRel(addr.getRel()), new Address(addr)));
	}
}
