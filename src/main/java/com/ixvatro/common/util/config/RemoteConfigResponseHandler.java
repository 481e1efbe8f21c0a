/*
 * SAX handler that maps the remote configuration XML onto an AppConfig. startElement pushes each
 * element's local name onto xPath, clears the text buffer and creates a fresh holder object when
 * an efaConfig, networkPlan, imprint or provider element opens. characters collects the element
 * text. endElement uses the element name plus its parent to copy that text into the current
 * holder, commits the finished holder to the config when its own closing tag arrives, and then
 * pops xPath. Fields are set only while their container is open, so they must appear inside it.
 */
package com.ixvatro.common.util.config;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.NetworkPlan;
import com.ixvatro.common.util.RemoteImprint;
import com.ixvatro.efa.basic.VehicleSharingProvider;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RemoteConfigResponseHandler extends DefaultHandler {
    private final AppConfig config;
    private String currentEfaKey = null;
    private String currentModeSharingKey = null;
    private AppConfig.EfaConfig currentEfa = null;
    private NetworkPlan currentNetworkPlan = null;
    private RemoteImprint currentRemoteImprint = null;
    private String currentLanguage = null;
    private VehicleSharingProvider currenProvider = null;
    private String innerText = null;
    /**
     * Stack of the open element names: the last entry is the element being handled and the one
     * before it is its parent.
     */
    private final List<String> xPath = new LinkedList<>();

    public RemoteConfigResponseHandler(AppConfig config) {
        this.config = config;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one text node into several calls, so the chunks are appended; this depends
        // on startElement having set the buffer to an empty string first.
        this.innerText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        String parentElementName;
        super.endElement(uri, localName, name);
        // Matching uses the names pushed in startElement (local names), not the qualified name
        // argument.
        String elementName = this.xPath.get(this.xPath.size() - 1);
        if (this.xPath.size() > 1) {
            List<String> list = this.xPath;
            parentElementName = list.get(list.size() - 2);
        } else {
            parentElementName = null;
        }
        // The efaConfig is committed only if a key child was seen, because startElement clears
        // currentEfaKey; an efaConfig without a key is dropped, and a repeated key is put again
        // under the same key.
        if (elementName.equals("efaConfig")) {
            if (this.currentEfaKey != null) {
                this.config.EfaConfigs.put(this.currentEfaKey, this.currentEfa);
            }
        } else if (elementName.equals("key") && parentElementName.equals("efaConfig")) {
            this.currentEfaKey = this.innerText;
        } else if (elementName.equals("label") && parentElementName.equals("efaConfig")) {
            this.currentEfa.Label = this.innerText;
        } else if (elementName.equals("baseURL") && parentElementName.equals("efaConfig")) {
            this.currentEfa.BaseUrl = this.innerText;
        } else if (elementName.equals("tripRequestBaseUrl") && parentElementName.equals("efaConfig")) {
            this.currentEfa.TripRequest_BaseUrl = this.innerText;
        } else if (elementName.equals("departureRequestBaseUrl") && parentElementName.equals("efaConfig")) {
            this.currentEfa.DepartureRequest_BaseUrl = this.innerText;
        } else if (elementName.equals("addInfoBaseUrl") && parentElementName.equals("efaConfig")) {
            this.currentEfa.AddInfo_BaseUrl = this.innerText;
        } else if (elementName.equals("pushNotificationBaseUrl") && parentElementName.equals("efaConfig")) {
            this.currentEfa.MDVPushNotification_BaseUrl = this.innerText;
        } else if (elementName.equals("encodingURL") && parentElementName.equals("efaConfig")) {
            this.currentEfa.URLEncoding = this.innerText;
        } else if (elementName.equals("encodingXML") && parentElementName.equals("efaConfig")) {
            this.currentEfa.XMLEncoding = this.innerText;
        } else if (elementName.equals("stopFinderRequestAdditionalParameters") && parentElementName.equals("efaConfig")) {
            this.currentEfa.StopFinderRequest_AdditionalParameters = this.innerText;
        } else if (elementName.equals("tripRequestAdditionalParameters") && parentElementName.equals("efaConfig")) {
            this.currentEfa.TripRequest_AdditionalParameters = this.innerText;
        } else if (elementName.equals("departureRequestAdditionalParameters") && parentElementName.equals("efaConfig")) {
            this.currentEfa.DepartureRequest_AdditionalParameters = this.innerText;
        } else if (elementName.equals("lineFinderRequestAdditionalParameters") && parentElementName.equals("efaConfig")) {
            this.currentEfa.LineFinderRequest_AdditionalParameters = this.innerText;
        } else if (elementName.equals("requiresBasicHTTPAuthentication") && parentElementName.equals("efaConfig")) {
            // parseBoolean gives true only for "true" in any letter case; "1", "yes" or empty text
            // all give false.
            this.currentEfa.requiresBasicHTTPAuthentication = Boolean.parseBoolean(this.innerText);
        } else if (elementName.equals("networkPlan")) {
            this.config.NetworkPlans.add(this.currentNetworkPlan);
            // Cleared after being added, so only the networkPlan started next receives the
            // following fields.
            this.currentNetworkPlan = null;
        } else if (elementName.equals("key") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.key = this.innerText;
        } else if (elementName.equals("label") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.setLabel(this.innerText);
        } else if (elementName.equals("description") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.setDescription(this.innerText);
        } else if (elementName.equals("url") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.downloadUrl = this.innerText;
        } else if (elementName.equals("modificationTimestamp") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.modificationStamp = DateTimeHelper.parseDate(this.innerText);
        } else if (elementName.equals("officialModificationTimestamp") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.officialModificationStamp = DateTimeHelper.parseDate(this.innerText);
        } else if (elementName.equals("thumbnailUrl") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.thumbnailUrl = this.innerText;
        } else if (elementName.equals("download") && parentElementName.equals("networkPlan")) {
            this.currentNetworkPlan.setDownloadType(this.innerText);
        } else if (elementName.equals("language") && parentElementName.equals("i18n")) {
            this.currentLanguage = this.innerText;
        } else if (elementName.equals("label") && parentElementName.equals("i18n") && this.currentLanguage != null) {
            this.currentNetworkPlan.setLabel(this.innerText, this.currentLanguage);
        } else if (elementName.equals("description") && parentElementName.equals("i18n") && this.currentLanguage != null) {
            this.currentNetworkPlan.setDescription(this.innerText, this.currentLanguage);
        } else if (elementName.equals("imprint")) {
            this.config.RemoteImprints.add(this.currentRemoteImprint);
            this.currentRemoteImprint = null;
        } else if (elementName.equals("key") && parentElementName.equals("imprint")) {
            this.currentRemoteImprint.key = this.innerText;
        } else if (elementName.equals("url") && parentElementName.equals("imprint")) {
            this.currentRemoteImprint.downloadUrl = this.innerText;
        } else if (elementName.equals("modificationTimestamp") && parentElementName.equals("imprint")) {
            // A timestamp of "-1" is not parsed, leaving the imprint's modificationStamp at its
            // initial value.
            if (!"-1".equals(this.innerText)) {
                this.currentRemoteImprint.modificationStamp = DateTimeHelper.parseDate(this.innerText);
            }
        } else if (elementName.equals("key") && parentElementName.equals("modeSharing")) {
            this.currentModeSharingKey = this.innerText;
        } else if (elementName.equals("provider")) {
            // Providers are stored under their id, so an id child must precede the closing
            // provider tag; two providers with the same id are put under the same key.
            this.config.ModeSharing.put(this.currenProvider.getId(), this.currenProvider);
            this.currenProvider = null;
        } else if (elementName.equals("key") && parentElementName.equals("provider")) {
            this.currenProvider.setKey(this.innerText);
        } else if (elementName.equals("id") && parentElementName.equals("provider")) {
            this.currenProvider.setId(this.innerText);
        } else if (elementName.equals("type") && parentElementName.equals("provider")) {
            this.currenProvider.setType(this.innerText);
        } else if (elementName.equals("enabled") && parentElementName.equals("provider") && "1".equals(this.innerText)) {
            this.currenProvider.setEnabled(true);
        }
        // The pop runs after every branch, including unmatched elements, keeping xPath in step
        // with the document nesting.
        this.xPath.remove(this.xPath.size() - 1);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        String parentElementName;
        super.startElement(uri, localName, name, attributes);
        // Clearing here means that, for a container element, the buffer at its end holds only text
        // that came after its last child started.
        this.innerText = "";
        this.xPath.add(localName);
        if (this.xPath.size() > 1) {
            List<String> list = this.xPath;
            parentElementName = list.get(list.size() - 2);
        } else {
            parentElementName = null;
        }
        if (localName.equals("efaConfig")) {
            // EfaConfig is an inner class of AppConfig, so it has to be created through the config
            // instance.
            this.currentEfa = this.config.new EfaConfig();
            // Reset so that an efaConfig without its own key cannot be committed under the
            // previous block's key.
            this.currentEfaKey = null;
        } else if (localName.equals("networkPlan")) {
            this.currentNetworkPlan = new NetworkPlan();
        } else if (localName.equals("imprint")) {
            this.currentRemoteImprint = new RemoteImprint();
        } else if (localName.equals("provider")) {
            this.currenProvider = new VehicleSharingProvider();
        } else if (localName.equals("i18n")) {
            // Language is scoped to each i18n block; without this reset, a block with no language
            // element would reuse the last one.
            this.currentLanguage = null;
        }
    }
}
