/*
 * Sorts a Google contact entry's relations by their rel into the inherited Manager, Assistant,
 * Children and Others lists and the single Spouse value.
 */
package Contacts;

import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Relation;

class GoogleContactPersons extends BaseContactPersons
{
	private ContactEntry _googleDoc;


	public GoogleContactPersons(ContactEntry googleDoc, GoogleContact parent)
	{
		super(parent);
		this._googleDoc = googleDoc;
		
		// Relations
		for (Relation pers: googleDoc.getRelations())
		{
			// A relation without a rel keeps its label as "LABEL:" + label + "~|~" + value. Any
			// unmatched rel goes to Others as rel + "~|~" + value.
			if(pers.getRel() == null)
			{
				Others.add("LABEL:" + pers.getLabel() + "~|~" + pers.getValue());
			}
			else
			{
				switch (pers.getRel())
				{
					case MANAGER:
						Manager.add(pers.getValue());
						break;
					case ASSISTANT:
						Assistant.add(pers.getValue());
						break;
					case SPOUSE:
						// Once Spouse is filled, further spouses are dropped.
						if (DotNet.StringIsNullOrEmpty(this.Spouse))
							Spouse = pers.getValue();
						break;
					case CHILD:
						Children.add(pers.getValue());
						break;
					default:
						Others.add(pers.getRel() + "~|~" + pers.getValue());
				}
			}
		}
	}

}
