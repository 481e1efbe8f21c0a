/*
 * Parses an additional-information XML response with SAX by tracking the open element path as a
 * slash-joined string and collecting each element's text. At every end tag it dispatches on that
 * path. startElement creates the current Note, Line, stop, Link or Validity at its container path.
 * Child end tags fill that object, and the container's end tag attaches it to its parent. A
 * finished note is appended to the caller's list only if it has a header or text, and it is also
 * pushed to the live listener when one is set. Server time offset and session parameters are
 * captured along the way. abort() turns every callback into a no-op.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddInfoResponseHandler extends EfaResponseHandler {
	/**
	 * This list belongs to the caller and is only ever appended to.
	 */
	private ArrayList<Note> results;
	/**
	 * The text is reset at every start tag and grown by characters(), so chunks the parser splits
	 * are joined. A parent element therefore only holds the text that follows its last child's
	 * start tag.
	 */
	private String innerText;

	private String requestID;
	private String sessionID;
	/**
	 * Holds the text of the last pa/n element, which determines how the following pa/v value is
	 * stored.
	 */
	private Object currentParameterName;
	private Line currentLine;
	private Note currentNote;
	private Link currentNoteLink;
	/**
	 * The date and time strings are shared by the created and validity blocks. The date is kept
	 * when its da element closes and combined with the time when t closes.
	 */
	private String currentTimeString;
	private String currentDateString;
	
	private String serverID;
	private boolean active=true;
	private LiveUpdateListener liveListener=null;
	/**
	 * After the start tags for efa and addInfo, this holds "/efa/addInfo".
	 */
	private String xPath="";
	private Odv currentStop;
	
	/**
	 * The validity currently being filled. It is created at a validity start tag and added to the
	 * note once its until time closes.
	 */
	private Note.Validity currentValidity; 

	
	
	
	public AddInfoResponseHandler(ArrayList<Note> results){
		this.results=results;		
	}
	
	public void abort(){
		active=false;
	}	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (active==false){
			return;
		}
		super.characters(ch, start, length);
		
		String r=new String(ch, start, length);
		// Appending rather than assigning keeps text that arrives across several characters()
		// calls.
		innerText+=r;
	}	
	
	@Override
	public void endDocument() throws SAXException {
		if (active==false){
			return;
		}
		super.endDocument();
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (active==false){
			return;
		}		
		super.endElement(uri, localName, name);

		if (xPath.equals("/efa/now")){
			try
			{   String tn=innerText.replace("T", " ");
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Date d = sdf.parse(tn);          
			   
			    long nowLocal=System.currentTimeMillis();
			    long nowServer=d.getTime();
			    long diff=nowLocal-nowServer;     
			   
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
			}
			
			catch (ParseException e){
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
				e.printStackTrace();
			}
			
			
		} else if (xPath.equals("/efa/pas/pa/n")){
			currentParameterName=innerText;
			
		} else if (xPath.equals("/efa/pas/pa/v")){
			// The value is interpreted according to the name captured just before it. Unknown
			// names are ignored.
			if (currentParameterName.equals("sessionID")){
				sessionID=innerText;
				MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST SessionID="+innerText);
			} else if (currentParameterName.equals("requestID")){
				requestID=innerText;
			} else if (currentParameterName.equals("serverID")){
				serverID=innerText;				
				MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST ServerID="+innerText);				
			}
			
		} else if (xPath.equals("/efa/addInfo/ns/no")){
			// A note with both header and text empty is neither added nor announced. The next no
			// start tag replaces it.
			if (currentNote.getHeader().length()>0 ||
					currentNote.getText().length()>0){
				results.add(currentNote);	
				if(liveListener != null)
				{
					try
					{
						liveListener.onContentUpdate(null, currentNote);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					currentNote= null;
				}				
				currentNote=null;
			}
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li")){
			
			// A line with no name takes the localized name of its transport-mode type.
			String motName=currentLine.getName();
			if (motName==null || motName.length()==0){
				motName=I18n.getMot(currentLine.getMotType());
				currentLine.setName(motName);
			}
			
			currentNote.addConcernedLine(currentLine);
		} else if (xPath.equals("/efa/addInfo/ns/no/stops/s")){
		
			currentNote.addConcernedStop(currentStop);

			
		} else if (xPath.equals("/efa/addInfo/ns/no/he")){
			// Escaped angle brackets are decoded so the header keeps any markup it contains.
			String n=innerText.replaceAll("&lt;", "<");
			n=n.replaceAll("&gt;", ">");
			currentNote.setHeader(n);
		}  else if (xPath.equals("/efa/addInfo/ns/no/id")){
			currentNote.setId(this.innerText);
		} 
		else if (xPath.equals("/efa/addInfo/ns/no/tx")){
			String n=innerText.replaceAll("&lt;", "<");
			n=n.replaceAll("&gt;", ">");
			
			// Literal CDATA markers left in the text are stripped, and the result is trimmed.
			n=n.replaceAll("<!\\[CDATA\\[", "");
			n=n.replaceAll("\\]\\]>", "");
			n=n.trim();
			currentNote.setText(n);
		} else if (xPath.equals("/efa/addInfo/ns/no/sj")){
			currentNote.setSubject(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/hr")){
			// Text from each hr element is appended to the existing reference link rather than
			// replacing it.
			currentNote.setReferenceLink(currentNote.getReferenceLink()+innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/apc")){
			currentNote.setAppearance(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/pri")){
			currentNote.setPriority(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/sid")){
			String s=innerText;
			currentNote.setProvider(s);
		} else if (xPath.equals("/efa/addInfo/ns/no/uniAttr1")){
			// Only text with exactly one colon is used. "a:b" stores key "a" with value "b", while
			// "a:b:c" is ignored.
			if (innerText.indexOf(":")!=-1 && innerText.split(":").length==2){
				currentNote.getGenericAttributes().put(innerText.split(":")[0], innerText.split(":")[1]);
			}		
		} else if (xPath.equals("/efa/addInfo/ns/no/ty")){
			currentNote.setType(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/sty")){
			currentNote.setSubType(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/ity")){			
			currentNote.getGenericAttributes().put("infrastructureType", innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/used")){			
			currentNote.getGenericAttributes().put("used", innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/usedUnplanned")){			
			currentNote.getGenericAttributes().put("usedUnplanned", innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/specialTrafficLocation")){
			// Only the part before the first colon, and within that the part before the first
			// underscore, is kept. For example, "Main_1:x" gives a location named "Main".
			String[] a=innerText.split(":");
			Odv loc=new Odv();
			a=a[0].split("_");
			loc.setName(a[0]);
			
			currentNote.setLocation(loc);		
			
		} else if (xPath.equals("/efa/addInfo/ns/no/stops/s/id")){
			currentStop.setID(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/stops/s/n")){
			// A repeated name such as "Town, Town" collapses to "Town". Any other text is kept
			// whole.
			String[] a=innerText.split(",");
			if (a.length>1 && a[0].trim().equals(a[1].trim())){
				currentStop.setName(a[0]);
			} else {
				currentStop.setName(innerText);
			}
			
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/dv")){
			this.currentLine.setFromEfaID(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/n")){
			this.currentLine.setName(innerText);			
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/nu")){
			// The number serves as the name only if no n element has set one before it.
			if (this.currentLine.getName()==null){
				this.currentLine.setName(innerText);
			}
			this.currentLine.setNumber(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/co")){
			// The code is skipped only when a type-derived mode is already set that is neither
			// Integer.MAX_VALUE nor -1, type is forced and code is not. Otherwise the code is
			// parsed as the mode.
			if (this.currentLine.getMotType()!=Integer.MAX_VALUE && AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT==true &&
					AppConfig.getInstance().AddInfoRequest_ForceUsingCodeAsMOT==false && this.currentLine.getMotType()!=Integer.MAX_VALUE && this.currentLine.getMotType()!=-1){
				// Typ zu verwenden
			} else {				
				int mot=Integer.parseInt(innerText);
				this.currentLine.setMotType(mot);
			}
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/ty")){
			// A type element overrides the mode when type is forced or the mode is still
			// Integer.MAX_VALUE.
			if (AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT==true || this.currentLine.getMotType()==Integer.MAX_VALUE){
				int mot=Integer.parseInt(innerText);
				this.currentLine.setMotType(mot);
			}
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/des")){
			this.currentLine.setDirection(innerText);

		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/net")){
			this.currentLine.setNet(innerText);
		} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk")){
			// A link exists only if a note was open at its start tag. It is attached when lk
			// closes, after its label and URL have been filled.
			if (this.currentNoteLink!=null){
				currentNote.getLinks().add(currentNoteLink);			
			}
		} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/n")){
			if (this.currentNoteLink!=null){
				currentNoteLink.setLabel(innerText);
			}
		} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/hr")){
			if (this.currentNoteLink!=null){
				currentNoteLink.setUrl(innerText);
			}
		} else if (xPath.equals("/efa/addInfo/ns/no/created/da")){
			currentDateString=innerText;
		} else if (xPath.equals("/efa/addInfo/ns/no/created/t")){
			currentTimeString=innerText;
			// A creation timestamp is set only if a date element has already been seen.
			if (currentDateString!=null){
				long stamp=DateTimeHelper.getStamp(currentDateString, currentTimeString);
				this.currentNote.setCreationTime(stamp);
			}
		} else if (xPath.endsWith("/validity/from/da")){
			currentDateString=innerText;
		} else if (xPath.endsWith("/validity/from/t")){
			currentTimeString=innerText;
			if (currentDateString!=null){
				long stamp=DateTimeHelper.getStamp(currentDateString, currentTimeString);
				this.currentNote.setValidFrom(stamp);
				this.currentValidity.validFrom=stamp;
			}
		} else if (xPath.endsWith("/validity/until/da")){
			currentDateString=innerText;
		} else if (xPath.endsWith("/validity/until/t")){
			currentTimeString=innerText;
			if (currentDateString!=null){
				long stamp=DateTimeHelper.getStamp(currentDateString, currentTimeString);
				this.currentNote.setValidUntil(stamp);
				currentValidity.validUntil=stamp;
				// A validity is added to the note only when its until time closes, so a validity
				// without an until element is never attached.
				currentNote.addValidity(currentValidity);
			}					
		} 
		
		else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/ty")){	
			this.currentNote.setMapSymbolType(innerText);
		}
		
		else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/c")){
			String coordinates=innerText;
			// Only "x,y" text with exactly two parts becomes a location, and it replaces any
			// location set earlier.
			String[] a=coordinates.split(",");
			if (a.length==2){
				Odv loc=new Odv();
				float x=Float.parseFloat(a[0]);
				float y=Float.parseFloat(a[1]);
				loc.setCoordX(x);
				loc.setCoordY(y);
				currentNote.setLocation(loc);
			}
		}
		// Remove the closed element from the current path
		StringBuilder s=new StringBuilder(xPath);
		// Closing the root trims "/efa" to "", restoring the starting state.
		s.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath=s.toString();		
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener=liveListener;		
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		if (active==false){
			return;
		}		
		super.startElement(uri, localName, name, atts);

		xPath=xPath+"/"+localName;

		if (xPath.equals("/efa/addInfo/ns/no")){
			currentNote=new Note();			
		} else if (xPath.equals("/efa/addInfo/ns/no/lns/li")){
			currentLine=new Line();	
		} else if (xPath.equals("/efa/addInfo/ns/no/stops/s")){
			currentStop=new Odv();
		} else if(xPath.equals("/efa/addInfo/ns/no/lis/lk")){
			// A link is created only while a note is open, which lets the link's end tags check
			// for null.
			if (this.currentNote!=null){
				currentNoteLink=new Link();				
			}
		}
		
		else if (xPath.equals("/efa/addInfo/ns/no/validities/validity")){
			currentValidity=new Note.Validity();
		}
		
		else if (xPath.equals("/efa/addInfo/ns/no/validity")){
			currentValidity=new Note.Validity();
		}
		
		// Each element starts collecting its text afresh.
		innerText="";
	}

}
