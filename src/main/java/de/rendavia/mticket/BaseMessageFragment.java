/*
 * Shows the messages that a MessageViewModel publishes. Each update is narrowed to messages whose
 * from–to window contains the network time, then to those that filterMessagesByHistory returns.
 * Launch-dialog messages open as dialogs at most once per id for this fragment instance. Messages
 * whose type equals getInlineMessageType() are rebuilt as message boxes in the inline container on
 * every update. Showing a message stamps its history with the network time and session id, and its
 * buttons run performAction, which hands the history to the view model again. mMessageViewModel is
 * set only in onViewCreated, so every path here relies on that having run first.
 */
package de.rendavia.mticket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.di.product.MainComponentLocator;
import de.rendavia.mticket.messages.MessageViewModel;
import de.rendavia.mticket.model.manifest.Message;
import de.rendavia.mticket.model.manifest.MessageAction;
import de.rendavia.mticket.model.manifest.MessageHistory;
import de.rendavia.mticket.viewmodels.MobileShopViewModelFactory;
import de.rentero.mobile.android.R;

import eos.uptrade.ui_components.EosUiMessageBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Base of the screens that show the backend's messages: launch messages as a dialog, and the
 * inline messages of the screen's type ({@link #getInlineMessageType()}) in the view with id
 * rentero_inline_message_container.
 */
public abstract class BaseMessageFragment extends BaseCartFragment {

    private static final String TAG = "BaseMessageFragment";

    /**
     * Must be set before onViewCreated, which uses it to build the MessageViewModel.
     */
    @Inject
    public MobileShopViewModelFactory viewModelFactoryProvider;

    private MessageViewModel mMessageViewModel;
    /**
     * Ids of the launch dialogs this instance has opened. The set is never cleared, so a new view
     * after onDestroyView does not show them again.
     */
    private final Set<String> mShownDialogs = new HashSet<>();
    /**
     * Kept so that onDestroyView can dismiss them and no dialog outlives the view.
     */
    private final List<AlertDialog> mOpenDialogs = new ArrayList<>();

    /**
     * @return the message type shown inline on this screen, or "" for none
     */
    protected String getInlineMessageType() {
        // An empty type turns inline messages off, because showMessages checks isEmpty before it
        // compares types.
        return "";
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMessageViewModel = new ViewModelProvider(this, viewModelFactoryProvider).get(MessageViewModel.class);
        // Observing with the view lifecycle stops updates after onDestroyView, when getView() is
        // null and the open dialogs have been dismissed.
        mMessageViewModel.getPresentMessages().observe(getViewLifecycleOwner(), this::showMessages);
    }

    @Override
    public void onDestroyView() {
        // The dialogs are dismissed before super.onDestroyView, so none stays attached to the view
        // that is being torn down.
        for (AlertDialog dialog : mOpenDialogs) {
            dialog.dismiss();
        }
        mOpenDialogs.clear();
        super.onDestroyView();
    }

    private void showMessages(List<Message> messages) {
        final Date now = new Date(MainComponentLocator.getMainComponent(requireContext()).getNetworkTimeUtils().getNetworkTime());
        final List<Message> current = new ArrayList<>();
        for (Message message : messages) {
            // Both bounds are inclusive, and a null bound is open. With from 10:00 and to 12:00, a
            // now of exactly 12:00 is kept and 12:01 is dropped.
            if ((message.getFrom() == null || !message.getFrom().after(now)) && (message.getTo() == null || !message.getTo().before(now))) {
                current.add(message);
            }
        }
        final List<Message> visible = mMessageViewModel.filterMessagesByHistory(current);
        // Without the container, inline messages are skipped but launch dialogs still open.
        // Clearing the container first makes each update replace the old boxes instead of adding
        // to them.
        final ViewGroup inlineContainer = getView() != null ? getView().findViewById(R.id.rentero_inline_message_container) : null;
        if (inlineContainer != null) {
            inlineContainer.removeAllViews();
        }
        for (Message message : visible) {
            if (Message.MESSAGES_TYPE_DIALOG_LAUNCH.equals(message.getType())) {
                showDialogMessage(message);
            } else if (inlineContainer != null && !getInlineMessageType().isEmpty()
                    && getInlineMessageType().equals(message.getType())) {
                showInlineMessage(inlineContainer, message);
            }
        }
    }

    private void showDialogMessage(final Message message) {
        // add returns false for an id that is already in the set, so repeated updates that carry
        // the same message do not stack dialogs.
        if (!mShownDialogs.add(message.getId())) {
            return;
        }
        markShown(message);
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(message.getTitle())
                .setMessage(HtmlCompat.fromHtml(message.getContent() != null ? message.getContent() : "", HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Cancel becomes the negative button, the first other action the positive button and the
        // second the neutral one; any further actions get no button. For example, cancel plus
        // [web, store] gives Cancel, web and store.
        final MessageAction cancel = message.getActionCancel();
        if (cancel != null) {
            builder.setNegativeButton(cancel.getTitle(), (dialog, which) -> performAction(message, cancel));
        }
        final List<MessageAction> actions = message.getActionButtonsWithoutCancel();
        if (!actions.isEmpty()) {
            builder.setPositiveButton(actions.get(0).getTitle(), (dialog, which) -> performAction(message, actions.get(0)));
        }
        if (actions.size() > 1) {
            builder.setNeutralButton(actions.get(1).getTitle(), (dialog, which) -> performAction(message, actions.get(1)));
        }
        // A message with no buttons at all still gets an OK button that only closes it.
        if (cancel == null && actions.isEmpty()) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        }
        // The shown dialog is kept so that onDestroyView can dismiss it.
        mOpenDialogs.add(builder.show());
    }

    /**
     * Only the first non-cancel action gets a button here. The cancel button also removes this box
     * from the container.
     */
    private void showInlineMessage(ViewGroup container, final Message message) {
        final EosUiMessageBox box = new EosUiMessageBox(requireContext());
        box.setMessageBoxState(EosUiMessageBox.State.INFO);
        box.setText(HtmlCompat.fromHtml(message.getContent() != null ? message.getContent() : "", HtmlCompat.FROM_HTML_MODE_LEGACY));
        final List<MessageAction> actions = message.getActionButtonsWithoutCancel();
        if (!actions.isEmpty()) {
            box.setButtonRightText(actions.get(0).getTitle());
            box.setOnClickListenerButtonRight(v -> performAction(message, actions.get(0)));
        }
        final MessageAction cancel = message.getActionCancel();
        if (cancel != null) {
            box.setButtonLeftText(cancel.getTitle());
            box.setOnClickListenerButtonLeft(v -> {
                performAction(message, cancel);
                container.removeView(box);
            });
        }
        container.addView(box);
        // The message is stamped after its box is added, and again on every update that rebuilds
        // the box.
        markShown(message);
    }

    /**
     * On first use this creates a history with the message's id and attaches it, so later calls
     * for the same message work on the same object.
     */
    private MessageHistory historyOf(Message message) {
        MessageHistory history = message.getHistory();
        if (history == null) {
            history = new MessageHistory();
            history.setId(message.getId());
            message.setHistory(history);
        }
        return history;
    }

    private void markShown(Message message) {
        final MessageHistory history = historyOf(message);
        history.setLastShownDate(new Date(MainComponentLocator.getMainComponent(requireContext()).getNetworkTimeUtils().getNetworkTime()));
        history.setLastShownSessionId(mMessageViewModel.getCurrentSessionId());
        // The stamped history is handed to updateHistory.
        mMessageViewModel.updateHistory(history);
    }

    /**
     * Runs a button of a message: cancel and never-show-again are kept in the message's history,
     * web and store open their link.
     */
    void performAction(Message message, MessageAction action) {
        // updateHistory runs after every action type, including unmatched types, which pass the
        // history on unchanged.
        final MessageHistory history = historyOf(message);
        final String type = action.getType();
        // Cancel records the time and session of the click; never-show-again only sets the flag.
        if (Objects.equals(type, Message.ACTION_TYPE_CANCEL)) {
            history.setLastCancelDate(new Date(MainComponentLocator.getMainComponent(requireContext()).getNetworkTimeUtils().getNetworkTime()));
            history.setLastCancelSessionId(mMessageViewModel.getCurrentSessionId());
        } else if (Objects.equals(type, Message.ACTION_TYPE_NEVER_SHOW_AGAIN)) {
            history.setNeverShowAgain(true);
        } else if (Objects.equals(type, Message.ACTION_TYPE_WEB) || Objects.equals(type, Message.ACTION_TYPE_STORE)) {
            // A store action without a link falls back to the market page of this app's own
            // package name.
            final String link = Objects.equals(type, Message.ACTION_TYPE_STORE) && action.getLink() == null
                    ? "market://details?id=" + requireContext().getPackageName() : action.getLink();
            try {
                // A link that no activity can handle is logged rather than thrown, so the click
                // has no visible effect.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                LogCat.e(TAG, "performAction: no activity for " + link);
            }
        }
        mMessageViewModel.updateHistory(history);
    }
}
