package de.rendavia.mticket.fragment.ticketlist;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen whose pages are {@link PageFragment}s; the pages register themselves while they
 * exist.
 */
public abstract class PagerFragment extends BaseFragment {

    private final List<PageFragment> mPages = new ArrayList<>();

    public void onPageAdded(PageFragment page) {
        if (!mPages.contains(page)) {
            mPages.add(page);
        }
    }

    public void onPageRemoved(PageFragment page) {
        mPages.remove(page);
    }

    protected List<PageFragment> getPages() {
        return mPages;
    }

    /**
     * The page of the given tab while it exists, else null.
     */
    protected PageFragment getPage(TicketListTabId tabId) {
        for (PageFragment page : mPages) {
            if (page.tabId == tabId) {
                return page;
            }
        }
        return null;
    }

    protected abstract Fragment createPage(int position);
}
