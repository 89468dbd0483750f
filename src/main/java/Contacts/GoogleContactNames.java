/*
 * Fills the inherited name fields from a Google contact entry's structured name and short name,
 * turning each missing part into an empty string. When Google gives no full name, one is built
 * from the given name, else the family name, else the first e-mail address. The result then passes
 * through DotNet.FullTrim.
 */
package Contacts;

import Syncronization.Settings.Settings;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.extensions.Email;

class GoogleContactNames extends BaseContactNames
{
	private ContactEntry _googleDoc;
	

	public GoogleContactNames(ContactEntry googleDoc, GoogleContact parent, Settings settings)
	{
		super(parent);
		this._googleDoc = googleDoc;
		

		if (this._googleDoc.getName() != null)
		{
			this.Prefix = this._googleDoc.getName().getNamePrefix() == null ? "" : this._googleDoc.getName().getNamePrefix().getValue();
			this.Suffix = this._googleDoc.getName().getNameSuffix() == null ? "" : this._googleDoc.getName().getNameSuffix().getValue();
			this.FullName = this._googleDoc.getName().getFullName() != null && this._googleDoc.getName().getFullName().hasValue() ? this._googleDoc.getName().getFullName().getValue() : "";
			// Commas become spaces, so "Doe, John" turns into "Doe  John" before the final
			// FullTrim.
			if (!DotNet.StringIsNullOrEmpty(this.FullName) && this.FullName.contains(","))
				this.FullName = this.FullName.replace(",", " ");
			this.FirstName = this._googleDoc.getName().getGivenName() != null ? this._googleDoc.getName().getGivenName().getValue() : "";
			this.LastName = this._googleDoc.getName().getFamilyName() != null ? this._googleDoc.getName().getFamilyName().getValue() : "";
			this.MiddleName = this._googleDoc.getName().getAdditionalName() != null ? this._googleDoc.getName().getAdditionalName().getValue() : "";
		}
		else
		{
			// With no structured name, every part is set to empty so the fallback below starts
			// from empty strings rather than null.
			this.MiddleName = "";
			this.LastName = "";
			this.FirstName = "";
			this.FullName = "";
			this.Suffix = "";
			this.Prefix = "";
		}
		this.ShortName = this._googleDoc.getShortName() != null ? this._googleDoc.getShortName().getValue() : "";


		// For the case if no data for name exist in Google contact we should try to generate it from other contact fields
		if (DotNet.StringIsNullOrEmpty(this.FullName))
		{
			this.FullName = "";
			// The given name alone is preferred, and the middle name is never used. Example: first
			// "" and last "Smith" gives "Smith".
			if (!DotNet.StringIsNullOrEmpty(this.FirstName))
				this.FullName = this.FirstName;
			else
				if (!DotNet.StringIsNullOrEmpty(this.LastName))
					this.FullName = (this.FullName + " " + this.LastName).trim();
		}
		// If FullName is still empty, the first e-mail address becomes the display name, even when
		// that address is itself empty.
		if (DotNet.StringIsNullOrEmpty(this.FullName) && googleDoc.hasEmailAddresses() && googleDoc.getEmailAddresses().size() > 0)
			this.FullName = googleDoc.getEmailAddresses().get(0).getAddress();

		this.FullName = DotNet.FullTrim(this.FullName);
	}

}
