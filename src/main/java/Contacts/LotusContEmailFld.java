/*
 * Plain holder that pairs an email type with an array of field names and an email-type string, set
 * once by the constructor.
 */
package Contacts;

class LotusContEmailFld
    {
        public EmailTypes.Types FldType;
        public String[] FldNames;
        public String FldEmailType;

        public LotusContEmailFld(EmailTypes.Types fldType, String[] fldNames, String fldEmailType)
            {
                FldType = fldType;
                FldNames = fldNames;
                FldEmailType = fldEmailType;
            }

    }
