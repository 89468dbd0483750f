/*
 * Holds one postal address as five string parts plus an optional formatted form, and translates
 * between address kinds and the Google contacts rel URIs. An address is built from its five parts
 * or from a Google StructuredPostalAddress. LotusFields gives the five Lotus item names for each
 * kind, in the same order as the five-part constructor: country, postcode, region, city, street.
 */
package Contacts;

import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.HashMap;
import java.util.List;

import lotus.notes.Document;

class Address
{
    public String Country;
    public String Postcode;
    public String Region;
    public String City;
    public String Street;
    public String FormattedAddress;

    /**
     * FormattedAddress stays null here; only the Google-based constructor sets it.
     */
    public Address(String country, String postcode, String region, String city, String street)
    {
        Country = country;
        Postcode = postcode;
        Region = region;
        City = city;
        Street = street;
    }

    /**
     * Each part the Google address lacks becomes an empty string rather than null.
     */
    public Address(StructuredPostalAddress addr)
    {
        Country = addr.hasCountry() ? addr.getCountry().getValue() : "";
        Postcode = addr.hasPostcode() ? addr.getPostcode().getValue() : "";
        Region = addr.hasRegion() ? addr.getRegion().getValue() : "";
        City = addr.hasCity() ? addr.getCity().getValue() : "";
        Street = addr.hasStreet() ? addr.getStreet().getValue() : "";
        FormattedAddress = addr.hasFormattedAddress() ? addr.getFormattedAddress().getValue() : "";
    }

    /**
     * A null or unrecognized rel, including the #other URI, falls back to Other, so
     * GetRelByType(GetTypeByRel(r)) gives back r only for the work, home and other URIs.
     */
    public static DotNet.AddressType GetTypeByRel(String rel)
    {
        if (rel == null)
            return DotNet.AddressType.Other;
        else
        {
            if (rel.equals("http://schemas.google.com/g/2005#work"))
                return DotNet.AddressType.Work;
            else if (rel.equals("http://schemas.google.com/g/2005#home"))
                return DotNet.AddressType.Home;
            else
                return DotNet.AddressType.Other;
        }
    }

    /**
     * Every type except Work and Home maps to the #other URI.
     */
    public static String GetRelByType(DotNet.AddressType addrType)
    {
        switch (addrType)
        {
            case Work:
                return "http://schemas.google.com/g/2005#work";
            case Home:
                return "http://schemas.google.com/g/2005#home";
            default:
                return "http://schemas.google.com/g/2005#other";
        }
    }

    public static void SetLnPostAddr(Document lnDoc, DotNet.AddressType addrType, Address addr, List<String> flds)
    {
    }

    static HashMap<DotNet.AddressType, String[]> LotusFields()
    {
        HashMap<DotNet.AddressType, String[]> ret = new HashMap<>();
        ret.put(DotNet.AddressType.Work, new String[]{"OfficeCountry", "OfficeZip", "OfficeState", "OfficeCity", "OfficeStreetAddress"});
        ret.put(DotNet.AddressType.Home, new String[]{"Country", "Zip", "State", "City", "StreetAddress"});
        ret.put(DotNet.AddressType.Other, new String[]{"OtherCountry", "OtherZip", "OtherState", "OtherCity", "OtherStreetAddress"});
        return ret;
    }
}
