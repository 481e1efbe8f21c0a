/*
 * Htaccess storage entry whose host, realm, username and password go to the base class, plus a map
 * from protocol name to port. The map can be expanded into one SimpleHtaccessStorageEntry per
 * protocol.
 */
package de.rendavia.mticket.model.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapHtaccessStorageEntry extends BaseHtacccesStorageEntry {
    private Map<String, Integer> protocol_port;

    public MapHtaccessStorageEntry() {

    }

    protected MapHtaccessStorageEntry(String host, String realm, String username, String password) {
        super(host, realm, username, password);
    }


    public Map<String, Integer> getProtocolsAndPorts(){
        return protocol_port;
    }

    public void setProtocolsAndPorts(Map<String, Integer> protocol_port){
        this.protocol_port=protocol_port;
    }

    /**
     * Returns an empty list when no map is set. Otherwise each map entry yields one
     * SimpleHtaccessStorageEntry that copies this object's host, realm, username and password and
     * adds that entry's protocol and port. For example, {https=443, http=80} gives two entries, in
     * the map's iteration order. A null port value throws NullPointerException when it is unboxed
     * to int.
     */
    public List<SimpleHtaccessStorageEntry> getAsSimpleHtaccessStorageEntries() {
        ArrayList<SimpleHtaccessStorageEntry> retval= new ArrayList<>(protocol_port != null ? protocol_port.size() : 0);
        if (this.protocol_port != null) {
            Set<Map.Entry<String, Integer>> items = this.protocol_port.entrySet();
            for (Map.Entry<String, Integer> item : items) {
                retval.add(new SimpleHtaccessStorageEntry(this, item.getKey(), item.getValue()));
            }
        }

        return retval;
    }

}
