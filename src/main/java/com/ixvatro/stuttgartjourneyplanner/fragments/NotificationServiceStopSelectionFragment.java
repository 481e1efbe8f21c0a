/*
 * Lets the user pick a stop and subscribe to push notifications for it, reusing the point picking
 * of its base class. A stop chosen by search, by a history or favourite view, or by the finish
 * menu item is stored in point and passed to SJPPushNotificationManager.subscribeToAStop together
 * with one shared listener. The first two paths set isOdvSelected, so later picks start no further
 * subscription. On status 200 the listener adds the stop to ProfileManager's notification stops
 * unless its ID is already there. A null response or any other status shows a dialog, and every
 * response ends with back navigation while the fragment is attached.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.adapters.FavouriteOdvAdapter;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class NotificationServiceStopSelectionFragment extends PointAddingFragment {

    /**
     * Created in onCreate, so subscription calls depend on onCreate having run first.
     */
    private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
            @Override
            public void onResponse(String action, HttpResponse response, String error) {
                // A null response carries its reason in action: the nothing-to-do action means the
                // stop was already subscribed, and anything else gets the generic code -99 server
                // message. The isAdded checks are there because the callback can arrive after the
                // fragment has been detached.
                if (response == null) {
                    if (isAdded()) {
                        if (action.equals(SJPPushNotificationManager.ACTION_STOP_SUBSCRIBE_NOTHING_TO_DO)) {
                            showInfoDialog(0, "ERROR", context.getResources().getString(R.string.error_message_double_push_sub));
                        } else {
                            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
                        }
                    }
                } else {
                    int status = response.getStatusLine().getStatusCode();
                    if (status == 200) {
                        boolean alreadyIn = false;
                        ArrayList<Odv> noti = null;
                        // A null stop list is replaced with a new empty one so the loop and add
                        // still work. A stop whose ID is already stored leaves the list unchanged
                        // and skips the update.
                        if (ProfileManager.getInstance().getNotificationStops() == null) {
                            noti = new ArrayList<Odv>();
                        } else {
                            noti = ProfileManager.getInstance().getNotificationStops();
                        }
                        for (Odv stop : noti) {
                            if (stop.getID().equals(point.getID())) {
                                alreadyIn = true;
                                break;
                            }
                        }
                        if (!alreadyIn) {
                            noti.add(point);
                            ProfileManager.getInstance().updateNotificationStops(noti);
                        }
                    } else {
                        if (isAdded()) {
                            // The HTTP status code itself is passed as the code for the error
                            // message.
                            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), status));
                        }
                    }
                }
                // Runs after the success and error branches alike, so the screen is left even
                // while an error dialog is being shown.
                if (isAdded()) {
                    mainActivity.goBackOnFragmentStack();
                }
            }
        };
    }

    protected void showInfoDialog(int mId, final String errorType, String errorMessage) {
        final String tmpErrorMessage = errorMessage;
        // Posted to the UI thread because the response listener calls this and may run off it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(tmpErrorMessage)
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    onErrorDialogCancelClicked(errorType);
                                }
                            });
                    errorDialog = builder.create();
                    // Not cancelable, so the Close button is the only way out, and it always calls
                    // onErrorDialogCancelClicked with the given type.
                    errorDialog.setCancelable(false);
                    errorDialog.show();

                }
            }
        });
    }

    @Override
    protected void submitOdv(Odv odv) {

        if (odv != null) {
            // point is replaced before the guard, so later picks still change the stop that the
            // finish menu item would subscribe.
            point = odv;
            if (isOdvSelected) {
                return;
            } else {
                isOdvSelected = true;
            }
            // The push property is set up on the stop before the request, and the progress dialog
            // is shown while it runs.
            point.initPushProperty();
            mainActivity.showProgressDialog();
            SJPPushNotificationManager.getInstance().subscribeToAStop(point, sjpPushNotificationResponseListener);
            ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
        }
    }

    @Override
    protected void historyFavouriteOdvClicked(View view) {

        Odv tmpOdv = null;
        // An OdvView gives its stop directly; other views need a favourites view-holder tag, and
        // any other view leaves tmpOdv null so nothing happens.
        if (view instanceof OdvView) {
            tmpOdv = ((OdvView) view).getOdv();
        } else {
            if (view.getTag() != null && view.getTag() instanceof FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder) {
                tmpOdv = ((FavouriteOdvAdapter.FavouriteOdvAdapterViewHolder) view.getTag()).odv;
            }

        }
        if (tmpOdv != null) {
            point = tmpOdv;
            if (isOdvSelected) {
                return;
            } else {
                isOdvSelected = true;
            }

            SJPPushNotificationManager.getInstance().subscribeToAStop(point, sjpPushNotificationResponseListener);
            ProfileManager.getInstance().updateLastOdv(tmpOdv);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notification_service_menue, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Finish subscribes with the current point whether or not isOdvSelected is set; without a
        // point it simply goes back.
        if (menuItem.getItemId() == R.id.action_finish) {
            if (point != null) {
                SJPPushNotificationManager.getInstance().subscribeToAStop(point, sjpPushNotificationResponseListener);
            } else {
                mainActivity.goBackOnFragmentStack();
            }

        }

        return super.onOptionsItemSelected(menuItem);
    }
}
