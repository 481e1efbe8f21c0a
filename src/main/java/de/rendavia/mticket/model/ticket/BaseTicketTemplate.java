/*
 * Stores the template content fetched for one purchase. getTemplateId derives an id from purchase
 * id and backend key when none is set, and equality rests only on content and purchase id.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.BaseModel;

@SuppressWarnings("unused")
public class BaseTicketTemplate extends BaseModel {

    private String purchase_id;
    private String template_id;
    private String backend_key;
    private BaseTicketTemplateContent content;

    public String getTemplateId() {

        // Built on first call and cached. For example, purchase "P1" and backend "B" give "P1_B",
        // and a null part becomes "null".
        if (template_id == null) {
            template_id = purchase_id + "_" + backend_key;
        }
        return template_id;
    }

    public void setTemplateId(String template_id) {
        this.template_id = template_id;
    }

    public String getPurchaseId() {
        return purchase_id;
    }

    public void setPurchaseId(String purchase_id) {
        this.purchase_id = purchase_id;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public void setBackendKey(String backend_key) {
        this.backend_key = backend_key;
    }

    public BaseTicketTemplateContent getContent() {
        return content;
    }

    public void setContent(BaseTicketTemplateContent content) {
        this.content = content;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only content and purchase id, matching equals; template id and backend key are
        // ignored, so templates that differ only by backend compare equal.
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        result = prime * result + ((purchase_id == null) ? 0 : purchase_id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain BaseTicketTemplate.
        if (getClass() != o.getClass()) {
            return false;
        }
        BaseTicketTemplate other = (BaseTicketTemplate) o;
        if (content == null) {
            if (other.content != null) {
                return false;
            }
        } else if (!content.equals(other.content)) {
            return false;
        }
        if (purchase_id == null) {
            if (other.purchase_id != null) {
                return false;
            }
        } else if (!purchase_id.equals(other.purchase_id)) {
            return false;
        }
        return true;
    }
}
