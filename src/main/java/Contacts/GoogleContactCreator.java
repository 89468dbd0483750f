package Contacts;

import Syncronization.Settings.Settings;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Event;
import com.google.gdata.data.contacts.Relation;
import com.google.gdata.data.contacts.ShortName;
import com.google.gdata.data.contacts.UserDefinedField;
import com.google.gdata.data.contacts.Website;
import com.google.gdata.data.extensions.AdditionalName;
import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Country;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.FormattedAddress;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.NamePrefix;
import com.google.gdata.data.extensions.NameSuffix;
import com.google.gdata.data.extensions.OrgDepartment;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PhoneNumber;
import com.google.gdata.data.extensions.PostCode;
import com.google.gdata.data.extensions.Region;
import com.google.gdata.data.extensions.Street;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Visitor that copies a contact's parts into a Google ContactEntry, for a new entry on add or an
 * existing one on update. Each part's Visit rewrites its own section of the entry. Most sections
 * are cleared and rebuilt, so values removed at the source disappear from Google, but a few fields
 * are only ever set. E-mails and phones are reordered so the primary one comes first and carries
 * the primary flag. The entry is only filled in; the caller queues it on the batch.
 */
class GoogleContactCreator extends BaseContactsCreator {

	private static Logger _log = Logger.getLogger("mainlogger");

	private ContactEntry _googleContact;
	private BatchProcessor _batch;
	private String _unid;
	private GoogleGroupsEngine _groups;
	private Settings _settings;

	public GoogleContactCreator(ContactEntry googleContact, boolean isNewDoc, BatchProcessor batch, String unid, GoogleGroupsEngine groups, Settings settings) {
		_googleContact = googleContact;
		_isNewDoc = isNewDoc;
		_batch = batch;
		_unid = unid;
		_groups = groups;
		_settings = settings;
	}

	@Override
	public void Visit(BaseContact acceptor) {
		//No need, as visit - it will be called after this method
	}

	@Override
	public void Visit(BaseContactNames acceptor) {
		// A fresh Name replaces the old one, so name parts that are empty at the source are
		// dropped. The short name is set only when non-empty, so on update an old short name stays
		// when the source has none.
		Name n = new Name();
		_googleContact.setName(n);
		if(!acceptor.Prefix.isEmpty())
			n.setNamePrefix(new NamePrefix(acceptor.Prefix));
		if(!acceptor.Suffix.isEmpty())
			n.setNameSuffix(new NameSuffix(acceptor.Suffix));
		if(!acceptor.FullName.isEmpty())
		{
			n.setFullName(new FullName());
			_googleContact.getName().getFullName().setValue(acceptor.FullName);
		}
		if(!acceptor.FirstName.isEmpty())
		{
			n.setGivenName(new GivenName());
			_googleContact.getName().getGivenName().setValue(acceptor.FirstName);
		}
		if(!acceptor.MiddleName.isEmpty())
		{
			n.setAdditionalName(new AdditionalName());
			_googleContact.getName().getAdditionalName().setValue(acceptor.MiddleName);
		}
		if(!acceptor.LastName.isEmpty())
		{
			n.setFamilyName(new FamilyName());
			_googleContact.getName().getFamilyName().setValue(acceptor.LastName);
		}
		if(!acceptor.ShortName.isEmpty())
		{
			_googleContact.setShortName(new ShortName(acceptor.ShortName));
		}
	}

	@Override
	public void Visit(BaseContactEmails acceptor) {
		_googleContact.getEmailAddresses().clear();

        boolean isSetPrimary=false;
        // A null primary becomes "", which matches only empty addresses.
        String primEmail = acceptor.PrimaryEmail!=null ? acceptor.PrimaryEmail : "";
		ArrayList<Map.Entry<EmailTypes.Types, String>> sortedEmails = new ArrayList<Map.Entry<EmailTypes.Types, String>>();//Ensure that we pass first primary !!
		// Pass 0 collects addresses equal to the primary and pass 1 the rest, keeping source
		// order. Example: [a, b, c] with primary b gives [b, a, c].
		for(int n=0; n<2; n++)// ! workaround - make primary first always
		{
	        for (Map.Entry<EmailTypes.Types, String> email : acceptor.Emails)
	        {
	        	if((email.getValue().compareTo(primEmail)==0)==(n==0))
	        		sortedEmails.add(email);
		    }
		}
		
        for (Map.Entry<EmailTypes.Types, String> mail : sortedEmails)
        {
            Email email = new Email();
            email.setAddress(mail.getValue());
            email.setRel(EmailTypes.GetRelByType(mail.getKey()));
            // If the primary address appears twice, only its first copy is flagged primary.
            if (!isSetPrimary && primEmail.compareTo(mail.getValue())==0)
            {
                isSetPrimary = true;
                email.setPrimary(true);
            }
            _googleContact.addEmailAddress(email);
         }
   }

    @Override
    public void Visit(BaseContactPostAddr acceptor) {
    	// Plain and structured addresses are both cleared, but only structured ones are added
    	// back.
    	_googleContact.getPostalAddresses().clear();
		_googleContact.getStructuredPostalAddresses().clear();
		
        for (Map.Entry<DotNet.AddressType, Address> addr : acceptor.AddrList)
        {
            StructuredPostalAddress str = new StructuredPostalAddress();
            str.setRel(Address.GetRelByType(addr.getKey()));

            // The Country object is always built but attached only when the country is non-empty.
            Country c = new Country();
            c.setValue(addr.getValue().Country);
            if (!DotNet.StringIsNullOrEmpty(addr.getValue().Country))
            {
                str.setCountry(c);
            }
            if (!DotNet.StringIsNullOrEmpty(addr.getValue().Postcode))
                str.setPostcode(new PostCode(addr.getValue().Postcode));
            if (!DotNet.StringIsNullOrEmpty(addr.getValue().Region))
                str.setRegion(new Region(addr.getValue().Region));
            if (!DotNet.StringIsNullOrEmpty(addr.getValue().City))
                str.setCity(new City(addr.getValue().City));
            if (!DotNet.StringIsNullOrEmpty(addr.getValue().Street))
                str.setStreet(new Street(addr.getValue().Street));

            // The formatted address is set on every entry, even when it is empty.
            str.setFormattedAddress(new FormattedAddress(addr.getValue().FormattedAddress));
			_googleContact.addStructuredPostalAddress(str);
        }
    }

	@Override
	public void Visit(BaseContactPhones acceptor)
    {
        _googleContact.getPhoneNumbers().clear();
        boolean isSetPrimary = false;

		ArrayList<Map.Entry<PhoneTypes.Types, String>> sortedPhones = new ArrayList<Map.Entry<PhoneTypes.Types, String>>();//Ensure that we pass first primary !!
		// Same two-pass ordering as e-mails, keyed on PrimaryPhone, so the primary number comes
		// first and only its first copy is flagged.
		for(int n=0; n<2; n++)// ! workaround - make primary first always
		{
	        for (Map.Entry<PhoneTypes.Types, String> phone : acceptor.Phones)
				if((phone.getValue().compareTo(acceptor.PrimaryPhone)==0)==(n==0))
					sortedPhones.add(phone);
		}

        for (Map.Entry<PhoneTypes.Types, String> phone : sortedPhones)
        {
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.setRel(PhoneTypes.GetRelByType(phone.getKey()));
            phoneNumber.setPhoneNumber(phone.getValue());

            if (!isSetPrimary && phone.getValue().compareTo(acceptor.PrimaryPhone)==0)
            {
                isSetPrimary = true;
                phoneNumber.setPrimary(true);
            }
			_googleContact.addPhoneNumber(phoneNumber);
         }
    }

	@Override
	public void Visit(BaseContactDates acceptor)
	{
		// A birthday is set only when present, so on update an old Google birthday stays when the
		// source has none. Events, by contrast, are cleared and rebuilt.
		if (acceptor.Birthday!=null)
        {
			_googleContact.setBirthday(new Birthday(acceptor.Birthday.toString()));
        }
		_googleContact.getEvents().clear();
        for(Map.Entry<String, DateTime> date : acceptor.Dates)
        {
            Event event = new Event();
            // Keys starting with "LABEL:" carry a custom label after those 6 characters, and any
            // other key is used as the rel. This mirrors the keys GoogleContactDates builds.
            if (date.getKey().startsWith("LABEL:"))
                event.setLabel(date.getKey().substring(6));
            else
                event.setRel(date.getKey());

            When when = new When();
            when.setStartTime(date.getValue());
            event.setWhen(when);
			_googleContact.getEvents().add(event);
        }
	}

	@Override
	public void Visit(BaseContactPersons acceptor) {
		// Relations are rebuilt from scratch. Empty names are skipped for every type that has its
		// own rel.
		_googleContact.getRelations().clear();
		for (String user : acceptor.Manager)
		{
			if(!DotNet.StringIsNullOrEmpty(user))
			{
				Relation manager = new Relation();
				manager.setRel(Relation.Rel.MANAGER);
				manager.setValue(user);
				_googleContact.getRelations().add(manager);
			}
		}

		for (String user : acceptor.Assistant)
		{
			if(!DotNet.StringIsNullOrEmpty(user))
			{
				Relation assistant = new Relation();
				assistant.setRel(Relation.Rel.ASSISTANT);
				assistant.setValue(user);
				_googleContact.getRelations().add(assistant);
			}
		}

		if(!DotNet.StringIsNullOrEmpty(acceptor.Spouse))
		{
			Relation spouse = new Relation();
			spouse.setRel(Relation.Rel.SPOUSE);
			spouse.setValue(acceptor.Spouse);
			_googleContact.getRelations().add(spouse);
		}

		for (String user : acceptor.Children)
		{
			if(!DotNet.StringIsNullOrEmpty(user))
			{
				Relation child = new Relation();
				child.setRel(Relation.Rel.CHILD);
				child.setValue(user);
				_googleContact.getRelations().add(child);
			}
		}

		for (String user : acceptor.Others)
		{
			// Entries have the form "REL~|~value" or "LABEL:label~|~value". Requiring ind>0 drops
			// entries with no separator or one at the start. Example: "LABEL:Coach~|~ Sam " gives
			// label "Coach" and value "Sam". Without "LABEL:", the prefix must be a Relation.Rel
			// constant name, or valueOf throws.
			int ind = user.indexOf("~|~");
			if(ind>0)
			{
				String label = null;
				Relation.Rel rel = null;
				if (user.startsWith("LABEL:"))
				{
					label = user.substring(6, ind);
				}
				else
				{
					rel = Relation.Rel.valueOf(user.substring(0, ind));
				}
				String vl = user.substring(ind + "~|~".length()).trim();
				Relation other = new Relation(label, rel, vl);
				_googleContact.getRelations().add(other);
			}
		}
	}

	@Override
	public void Visit(BaseContactOthers acceptor) {
        // Groups are set only when an engine is given; I/O and service failures become unchecked
        // exceptions.
        if (_groups!=null)
        {
            try {
                _groups.SetGroups(_googleContact, acceptor.Groups);
            } catch (IOException e) {
                throw new RuntimeException("TDB - what to do here?", e);
            } catch (ServiceException e) {
                throw new RuntimeException("TDB - what to do here?", e);
            }
        }

        // An entry with no organization gets one with the work rel. Only the first organization is
        // edited.
        if(_googleContact.getOrganizations().size()<=0)
        {
            Organization newOrg = new Organization();
            newOrg.setRel("http://schemas.google.com/g/2005#work");
			_googleContact.addOrganization(newOrg);
        }

		Organization org = _googleContact.getOrganizations().get(0);
        // Title, company, department and location are each cleared on the organization when empty
        // at the source.
        if(!DotNet.StringIsNullOrEmpty(acceptor.JobTitle))
        {
        	org.setOrgTitle(new OrgTitle(acceptor.JobTitle));
        }
        else
        {
        	org.setOrgTitle(null);
        }
        if(!DotNet.StringIsNullOrEmpty(acceptor.CompanyName))
        {
        	org.setOrgName(new OrgName(acceptor.CompanyName));
        }
        else
        {
        	org.setOrgName(null);
        }
        if(!DotNet.StringIsNullOrEmpty(acceptor.Department))
        {
        	org.setOrgDepartment(new OrgDepartment(acceptor.Department));
        }
        else
        {
        	org.setOrgDepartment(null);

        }
        Where w = new Where();
        w.setValueString(acceptor.Location);
        if(!DotNet.StringIsNullOrEmpty(acceptor.Location))
        {
        	org.setWhere(w);
        }
        else
        {
        	org.setWhere(null);
        }
        
		// The content is always replaced by the comment after InsertTrialText runs on it with the
		// trial flag.
		_googleContact.setContent(new PlainTextConstruct(GoogleHelperFromDotNet.InsertTrialText(acceptor.Comment, _settings.isTrial())));

		_googleContact.getWebsites().clear();
        for (Map.Entry<String, String> site : acceptor.Sites)
        {
            Website.Rel rel = null;
            String lab = null;
            // Keys without "LABEL:" are upper-cased with '-' turned into '_' and must name a
            // Website.Rel constant. Example: "home-page" becomes HOME_PAGE. Sites are added with
            // the primary flag false.
            if (site.getKey().startsWith("LABEL:"))
                lab = site.getKey().substring(6);
            else
                rel = Website.Rel.valueOf(site.getKey().toUpperCase().replace('-', '_'));

            Website website = new Website(site.getValue(), lab, false, rel);
			_googleContact.addWebsite(website);

        }

        // User-defined fields are rebuilt; entries with an empty key or empty value are dropped.
        _googleContact.getUserDefinedFields().clear();
        for (Map.Entry<String, String> cust : acceptor.Customs)
        {
            if (!DotNet.StringIsNullOrEmpty(cust.getKey()) && !DotNet.StringIsNullOrEmpty(cust.getValue()))
            {
				_googleContact.addUserDefinedField(new UserDefinedField(cust.getKey(), cust.getValue()));
            }
        }

		if(_batch!=null)
		{
		}
	}

}
