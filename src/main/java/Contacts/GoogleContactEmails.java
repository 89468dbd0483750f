/*
 * Copies the non-empty addresses of a Google contact entry into the inherited Emails list, each
 * keyed by the type EmailTypes derives from its rel, and chooses a primary address.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.Email;

import java.util.AbstractMap;

class GoogleContactEmails extends BaseContactEmails
{
	private ContactEntry _googleDoc;


	public GoogleContactEmails(ContactEntry googleDoc, GoogleContact parent)
	{
		super(parent);
		this._googleDoc = googleDoc;
		
		for (Email eMail : this._googleDoc.getEmailAddresses())
		{
			if(!DotNet.StringIsNullOrEmpty(eMail.getAddress()))
			{
				Emails.add(new AbstractMap.SimpleEntry(EmailTypes.GetTypeByRel(eMail.getRel()), eMail.getAddress()));
	
				// Once PrimaryEmail is filled, later primary-flagged addresses are skipped.
				if (eMail.getPrimary() && DotNet.StringIsNullOrEmpty(PrimaryEmail))
					PrimaryEmail = eMail.getAddress();
			}
		}
		
		// If no kept address was flagged primary, the first kept one becomes primary.
		if (DotNet.StringIsNullOrEmpty(this.PrimaryEmail) && Emails.size() > 0)
			this.PrimaryEmail = Emails.get(0).getValue();
	}

}
