// Stand-in for Google's servers: one HTTP response of the stand-in (see GoogleStandIn).
package standin;
import java.util.LinkedHashMap;
import java.util.Map;
public class StandInResponse {
	public int status;
	public String contentType;
	public byte[] body;
	public Map<String, String> headers = new LinkedHashMap<String, String>();
	public StandInResponse(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }
}
