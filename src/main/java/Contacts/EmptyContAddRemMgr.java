package Contacts;

import Syncronization.Settings.Settings;

import Xml.Index.ContactsIndex;

// Этот класс используется, если нужно только перекидывать адреса 1 сторона - 2 сторона OneWaySomethingToSomething
class EmptyContAddRemMgr extends BaseContAddRemMgr
  {
    public EmptyContAddRemMgr(ContactsIndex index, Settings settings)
      {
        super(index, settings);
      }

    /**
     * Add and Remove do nothing, so the side holding this manager never gains or loses contacts.
     */
    @Override
    public void Add(BaseContact doc) {}

    @Override
    public void Remove(BaseContact doc) {}
  }
