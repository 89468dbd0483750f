package Syncronization;

import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;

import Utils.StringUtils;

import com.google.api.services.gmail.model.MessagePartHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static some methods for JavaMail synchronization
 */
public class JavaMailUtils {

    /**
     *  Formats imap folder name to show to user
     */
    public static String formatFolderTitle(String folderFullName)
    {
        // For example, "a/b/c" becomes "a / b / c". The " / " form matches the parent test in
        // sortGoogleFolders. Input that yields no text, such as "" or "/", is returned unchanged.
        String separator = "/";

        String[] fullNameArr = folderFullName.split(separator);
        StringBuilder name = new StringBuilder();

        for (String fn : fullNameArr)
        {
            if (name.length()>0)
                name.append(" ").append(separator).append(" ");
            name.append(fn);
        }

        return name.length()>0 ? name.toString() : folderFullName;
    }

    /**
     * folders contain [title]|id. This method extracts id from compound id
     */
    public static String getFolderId(String fullFolderName) {
        // Returns the text after the last "|". For example, "Work / Sub|Label_5" gives "Label_5".
        // Without "|", the whole string is returned.
        String[] arr = fullFolderName.split("\\|");
        return arr[arr.length - 1];
    }


    /**
     * folders contain [title]|id. This method extracts title from compound id
     */
    public static String getFolderTitle(String fullFolderName) {
        String[] arr = fullFolderName.split("\\|");
        // Keeps everything before the last "|" and rejoins it, so a title that itself contains "|"
        // is kept whole.
        String[] arrTitle = Arrays.copyOfRange(arr, 0, arr.length - 1);
        return StringUtils.implode(arrTitle, "|");
    }


    /**
     * Sorts folders so that a parent folder comes before its subfolders (title followed by " / ")
     */
    public static void sortGoogleFolders(String[] folders)
    {
        Arrays.sort(folders,new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                String s1Title = getFolderTitle(s1);
                String s2Title = getFolderTitle(s2);
                // A title that is a strict " / " prefix of the other sorts first, e.g. "Work"
                // before "Work / Sub". Otherwise the titles are compared with " / " below any
                // other character, so "Work / Sub" also sorts before "Work-x" as "Work" does;
                // equal titles are compared as compound strings.
                if (s1Title.length()<s2Title.length() && s2Title.startsWith(s1Title+" / "))
                    return -1;
                if (s1Title.length()>s2Title.length() && s1Title.startsWith(s2Title+" / "))
                    return 1;
                int res = s1Title.replace(" / ", "\0").compareTo(s2Title.replace(" / ", "\0"));
                return res != 0 ? res : s1.compareTo(s2);
            }
        });
    }


    /**
     * Updates all list of folders in settings. Also updates main patch of Gmail folders
     */
    public static void updateSettingsGoogleFolders(MailsPusher mailsPusher, Settings settings, String[] newFolders, boolean createMainFolderIfMissing) throws Exception {

        // make maps of new folders and old one to detect changes
        HashMap<String, String> newFoldersMap = convertFoldersToMap(newFolders);
        HashMap<String, String> prevFoldersMap = convertFoldersToMap(settings.getListOfGoogleFolders());


        // get main folder
        String mainFolder = settings.getGoogleMainFolder();
        // An unset main folder, or one missing from the previously stored list, resets to the
        // default name.
        if(mainFolder==null || mainFolder.length()<=0 || !prevFoldersMap.containsKey(mainFolder))
            mainFolder = Settings.getDefaultMainGoogleFolderName();

        // The list is stored before the main folder is resolved. A folder appended below is only
        // in storage if the list is stored again at the end.
        sortGoogleFolders(newFolders);

        // store his options
        settings.storeListOfGoogleFolders(newFolders);

        // makes reverce map by Value
        HashMap<String, String> newFoldersMapByValue = new HashMap<String, String>();
        // Maps title to id. If titles repeat, the last one iterated wins.
        for(Map.Entry<String,String> f : newFoldersMap.entrySet())
            newFoldersMapByValue.put(f.getValue(),f.getKey());

        boolean needAddToSettings = false;
        if (!newFoldersMap.containsKey(mainFolder)) {
            // The main folder may hold a title instead of an id; here it is replaced by the
            // matching id.
            if (newFoldersMapByValue.containsKey(mainFolder))
                mainFolder = newFoldersMapByValue.get(mainFolder);
            else
            {
                String newFolder;
                // check, is such fodler exists?
                if (createMainFolderIfMissing) {
                    // The result is a compound "title|id"; only the id part becomes the main
                    // folder.
                    newFolder = mailsPusher.createImapFolderIfMissing(settings, null, mainFolder);


                    int ind = newFolder.lastIndexOf("|");
                    mainFolder = ind < 0 ? newFolder : newFolder.substring(ind + 1).trim();
                }
                else
                {
                    // if nonexisting folder is used in local settings, but foders not still exists on mail server,
                    // then it will be added to settings.mainFolder, but not to list of folders in settings
                    // because after some operations with mail server (sending mails, change folders) it's created automatically
                    // and there is no reason to store it in server settings
                    newFolder = mainFolder + "|" + mainFolder;
                    // The entry is built as "title|id" from the name itself, and the list is
                    // stored again below with it included.
                    needAddToSettings = true;
                }

                // add it folder to list of folders
                ArrayList<String> newFolderList = new ArrayList<String>(Arrays.asList(newFolders));
                newFolderList.add(newFolder);
                newFolders = newFolderList.toArray(new String[newFolderList.size()]);
            }
        }

        // store main folder
        settings.setGoogleMainFolder(mainFolder);

        // Re-sorted after the append. Only the needAddToSettings branch stores this copy.
        sortGoogleFolders(newFolders);

        // resave folders without new created
        if(needAddToSettings)
            settings.storeListOfGoogleFolders(newFolders);

    }


    /**
     * Converts Google mails folders (and labels) to hash map.
     * Folder id is mapped to folder title
     */
    private static HashMap<String, String> convertFoldersToMap(String[] folers)
    {
        HashMap<String,String> res = new HashMap<String,String>();
        if (folers!=null)
            for(String folder : folers) {
                // The string is split at the last "|" and both parts are trimmed. Without "|", id
                // and title are both the whole string. A repeated id keeps the last title. A null
                // array gives an empty map.
                int ind = folder.lastIndexOf("|");
                String folderTitle, folderId;
                if (ind<0) {
                    folderId = folderTitle = folder;
                }
                else {
                    folderTitle = folder.substring(0, ind).trim();
                    folderId = folder.substring(ind + 1).trim();
                }
                res.put(folderId, folderTitle);
            }

        return res;
    }


    /**
     * Method is used to get header information info of message (headers also may be null)
     * @param headers - list of headers
     * @param fldName - header name
     * @return - header value
     */
    public static <T> T getHeader(List<MessagePartHeader> headers, String fldName, Class<T> type) {
        if(headers==null)
            return null;

        for(MessagePartHeader header : headers)
            if(header.getName().equalsIgnoreCase(fldName) && header.containsKey("value"))
            {
                Object value = header.get("value");
                // The value's class must equal type exactly; a subclass does not match. The first
                // header whose name matches, ignoring case, and whose value fits wins.
                if(value!=null && value.getClass() == type)
                    return (T)value;
            }

        return null;
    }

}
