/*
 * Copies every phone number of a Google contact entry into the inherited Phones list, typed by
 * PhoneTypes from its rel, and takes the primary-flagged number.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.PhoneNumber;

import java.util.AbstractMap;

class GoogleContactPhones extends BaseContactPhones
{
	private ContactEntry _googleDoc;


	public GoogleContactPhones(ContactEntry googleDoc, GoogleContact parent)
	{
		super(parent);
		this._googleDoc = googleDoc;
		
		for (PhoneNumber phone: this._googleDoc.getPhoneNumbers())
		{
			// Numbers are not filtered for emptiness, and no fallback picks a primary when none is
			// flagged.
			if (phone.getPrimary() && DotNet.StringIsNullOrEmpty(this.PrimaryPhone))
				PrimaryPhone = phone.getPhoneNumber();
									
			Phones.add(new AbstractMap.SimpleEntry(PhoneTypes.GetTypeByRel(phone.getRel()), phone.getPhoneNumber()));
		}
	}

}
