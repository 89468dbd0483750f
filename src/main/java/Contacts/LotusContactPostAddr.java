/*
 * Reads the work, home and other postal addresses of a Lotus contact, each from its own five
 * items, and appends them to AddrList in that order.
 */
package Contacts;

import Contacts.DotNet.AddressType;

import java.util.AbstractMap.SimpleEntry;

import lotus.domino.Document;
import lotus.domino.NotesException;

class LotusContactPostAddr extends BaseContactPostAddr {
    protected Document _lotusDoc;

    public LotusContactPostAddr(Document lotusDoc, LotusContact parent) throws NotesException {
        super(parent);
        _lotusDoc = lotusDoc;
        AddLnPostAddr(AddressType.Work, "OfficeCountry", "OfficeZip", "OfficeState", "OfficeCity", "OfficeStreetAddress");
        AddLnPostAddr(AddressType.Home, "Country", "Zip", "State", "City", "StreetAddress");
        AddLnPostAddr(AddressType.Other, "OtherCountry", "OtherZip", "OtherState", "OtherCity", "OtherStreetAddress");
    }

    /**
     * Each part is trimmed and cleaned. The address is skipped only when all five parts are empty;
     * otherwise one Address is built from country, zip, state, city and street, in that argument
     * order.
     */
    protected final void AddLnPostAddr(AddressType addrType, String countryFld, String zipFld, String stateFld, String cityFld, String streetaddressFld) throws NotesException {
        String country = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString(countryFld).trim(), "");
        String zip = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString(zipFld).trim(), "");
        String state = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString(stateFld).trim(), "");
        String city = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString(cityFld).trim(), "");
        String streetaddress = DotNet.FixStringBeforeGoogle(_lotusDoc.getItemValueString(streetaddressFld).trim(), "");

        if (DotNet.StringIsNullOrEmpty(country) && DotNet.StringIsNullOrEmpty(zip) && DotNet.StringIsNullOrEmpty(state) && DotNet.StringIsNullOrEmpty(city) && DotNet.StringIsNullOrEmpty(streetaddress)) { return; }

        AddrList.add(new SimpleEntry(addrType, new Address(country, zip, state, city, streetaddress)));
    }
}
