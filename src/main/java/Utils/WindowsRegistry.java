package Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads values of the Windows registry through the "reg" command. Windows only.
 */
public class WindowsRegistry {

    private static Logger _logger = Logger.getLogger("mainlogger");

    /**
     * Read one registry value.
     *
     * @param location Registry key, e.g. "HKCU\\Software\\...".
     * @param key      Value name.
     * @return The value text, or null when the key or value is absent or cannot be read.
     */
    public static String readRegistry(String location, String key) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"reg", "query", location, "/v", key});
            String result = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A value line reads "    <name>    REG_SZ    <value>".
                    line = line.trim();
                    if (result != null || !line.regionMatches(true, 0, key, 0, key.length())) {
                        continue;
                    }
                    String rest = line.substring(key.length()).trim();
                    if (!rest.startsWith("REG_")) {
                        continue;
                    }
                    int typeEnd = rest.indexOf(' ');
                    int tabEnd = rest.indexOf('\t');
                    if (typeEnd < 0 || (tabEnd >= 0 && tabEnd < typeEnd)) {
                        typeEnd = tabEnd;
                    }
                    result = typeEnd < 0 ? "" : rest.substring(typeEnd).trim();
                }
            } finally {
                reader.close();
            }
            process.waitFor();
            return result;
        } catch (Exception ex) {
            _logger.warn("Can't read registry value " + location + "\\" + key + ": " + StringUtils.getErrorMessage(ex));
            return null;
        }
    }
}
