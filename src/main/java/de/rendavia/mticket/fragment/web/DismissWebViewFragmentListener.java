package de.rendavia.mticket.fragment.web;

/**
 * Closes the screen that shows a web view, e.g. after an SSL error.
 */
public interface DismissWebViewFragmentListener {
    void dismissWebViewFragment();
}
