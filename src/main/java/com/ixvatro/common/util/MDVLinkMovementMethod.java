package com.ixvatro.common.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Swallows taps on links whose scheme is in the intercept list and reports them to the listener;
 * all other links open as usual.
 */
public class MDVLinkMovementMethod extends LinkMovementMethod {

	private LinkInterceptionListener listener;
	/**
	 * The list constructors keep the caller's list and Arrays.asList is backed by the array, so
	 * later changes to either alter what is intercepted. Null intercepts nothing.
	 */
	private List<String> protocolsToIntercept;

	/**
	 * This constructor does not provide a {@link MDVLinkMovementMethod.LinkInterceptionListener LinkInterceptionListener}.
	 * Be sure to set the MDVLinkMovementMethod.LinkInterceptionListener using {@link MDVLinkMovementMethod#setListener(MDVLinkMovementMethod.LinkInterceptionListener)}.
	 * 
	 * @param protocols
	 */
	public MDVLinkMovementMethod(String[] protocols) {
		this.protocolsToIntercept = Arrays.asList(protocols);
	}

	public MDVLinkMovementMethod(String[] protocols, LinkInterceptionListener listener) {
		super();
		this.listener = listener;
		this.protocolsToIntercept = Arrays.asList(protocols);
	}
	
	/**
	 * This constructor does not provide a {@link MDVLinkMovementMethod.LinkInterceptionListener LinkInterceptionListener}.
	 * Be sure to set the MDVLinkMovementMethod.LinkInterceptionListener using {@link MDVLinkMovementMethod#setListener(MDVLinkMovementMethod.LinkInterceptionListener)}.
	 * 
	 * @param protocols
	 */
	public MDVLinkMovementMethod(List<String> protocols) {
		this.protocolsToIntercept = protocols;
	}
	
	public MDVLinkMovementMethod(List<String> protocols, LinkInterceptionListener listener) {
		super();
		this.listener = listener;
		this.protocolsToIntercept = protocols;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			// Maps the touch point from view to layout coordinates: subtract padding, then add
			// scroll.
			int x = (int) event.getX();
			int y = (int) event.getY();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// Only the first link at the tapped offset is considered.
			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if (link.length != 0 && protocolsToIntercept != null) {
				String url = link[0].getURL();
				// Text before the first ':'. Matching is case-sensitive, and a URL without ':' is
				// compared whole.
				String protocol = url.split(":")[0];
				if (protocolsToIntercept.contains(protocol)) {
					MDVLogger.d("MDVLinkMovementMethod", "Intercepted:" + url);
					if (listener != null) {
						listener.onLinkIntercepted(protocol, url);
					}
					// Consumed even without a listener, so an intercepted link never opens.
					return true;
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(LinkInterceptionListener listener) {
		this.listener = listener;
	}

	/**
	 * @param protocols the protocols to intercept to set
	 */
	public void setProtocolsToIntercept(String[] protocols) {
		this.protocolsToIntercept = Arrays.asList(protocols);
	}
	
	/**
	 * @param protocols the protocols to intercept to set
	 */
	public void setProtocolsToIntercept(List<String> protocols) {
		this.protocolsToIntercept = protocols;
	}

	/**
	 * Listener interface used to implement callbacks for user defined actions when a link is intercepted
	 */
	public interface LinkInterceptionListener {
		/**
		 * A click on a link was intercepted
		 * 
		 * @param protocol the protocol of the link as specified in the "href" attribute of the link e.g. "tel" in the
		 *           string "tel:911"
		 * @param url the whole url as specified in the "href" attribute of the link e.g. "tel:911"
		 */
		public void onLinkIntercepted(String protocol, String url);
	}
}
