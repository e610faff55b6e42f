/*
 * Carries out menu actions on another user: showing or hiding private photos, and blocking.
 * Showing and blocking first ask for confirmation in an AlertDialog, while hiding calls the server
 * right away. Each request sends the target's id as "userIdTo" through WebServices. The
 * asynchronous callback then updates the User's flags and shows a toast built from the user's
 * pseudo. Blocking also reports its outcome to an optional listener and notifies UserManager.
 */
package com.gallavia.platform.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.gallavia.platform.R;
import com.gallavia.platform.User;
import com.gallavia.platform.UserManager;
import com.gallavia.webservices.CallerExtras;
import com.gallavia.webservices.EZJson;
import com.gallavia.webservices.EasyMap;
import com.gallavia.webservices.Route;
import com.gallavia.webservices.WebServices;

public class MenuHelper
{
    /**
     * Receives the user together with whether the Blacklist call succeeded.
     */
    public static interface BlockUserListener
    {
        void onUserBlocked(final User user, boolean isBlocked);
    }


    /**
     * Showing goes through a confirmation popup, while hiding just below sends the request with no
     * prompt.
     */
    public static void clickOnShowPrivatePhotos(final Context context, final User user)
    {
        displayShowPrivatePhotosPopup(context, user);
    }

    public static void clickOnHidePrivatePhotos(final Context context, final User user)
    {
        requestShowHidePrivatePhotos(context, user, false);
    }

    public static void clickOnBlockUser(final Context context, final User user, final BlockUserListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The localized message is a format string filled with the target user's pseudo.
        builder.setMessage(String.format(context.getString(R.string.block_popup_message), user.getPseudo()))
               .setCancelable(true)
               .setPositiveButton(R.string.block_popup_buttonblock, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Runs only when the block button is pressed; the cancel button has a null
                       // listener, so it just closes the dialog.
                       final WebServices ws     = WebServices.getInstance();
                       final EasyMap     params = new EasyMap();
                       params.put("userIdTo", user.getUserId());
                                                      ws.callService(context, Route.RouteEnum.Blacklist, params, null, new WebServices.WebServicesCallbacks()
                       {
                           @Override
                           public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
                           {
                               // Success needs all three conditions: a success code, valid JSON,
                               // and a true "result" boolean; a missing "result" counts as false.
                               if(resultCode.isSuccess() && resultJSon.isValid()
                                  && EZJson.getBooleanValue(resultJSon, "result", false))
                               {
                                   // The listener is called before blockUser sets the blocked
                                   // flag, so inside onUserBlocked the user's flag still holds its
                                   // earlier value.
                                   if(listener != null)
                                   {
                                       listener.onUserBlocked(user, true);
                                   }
                                   MenuHelper.blockUser(context, user);
                               }
                               else
                               {
                                   // On any failure the flag is forced to false first, so the
                                   // listener sees isBlocked false along with the false argument.
                                   user.setIsBlocked(false);
                                   if(listener != null)
                                   {
                                       listener.onUserBlocked(user, false);
                                   }
                               }
                           }
                       });
                   }
               })
               .setNegativeButton(R.string.common_cancel_button, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static void clickOnUnblockUser(Context context, User user)
    {
    }

    /**
     * Makes no server call itself; it only shows the toast, marks the user blocked and notifies
     * UserManager. The Blacklist callback calls it after a confirmed success.
     */
    public static void blockUser(Context context, User user)
    {
        String format = context.getString(R.string.block_toast_blocked);
        String text   = String.format(format, user.getPseudo());
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        user.setIsBlocked(true);
        UserManager.getInstance().notifyBlocked(user);
    }

    private static void displayShowPrivatePhotosPopup(final Context context, final User user)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String format = context.getString(R.string.privatephotos_popup_message);
        String       body   = String.format(format, user.getPseudo());

        builder.setMessage(body)
               .setCancelable(true)
               .setPositiveButton(R.string.privatephotos_popup_showbutton, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Only the show button sends the request; cancel does nothing.
                       requestShowHidePrivatePhotos(context, user, true);
                   }
               })
               .setNegativeButton(R.string.common_cancel_button, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                   }
               });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private static void requestShowHidePrivatePhotos(final Context context, final User user, final boolean show)
    {
        final WebServices ws     = WebServices.getInstance();
        final EasyMap     params = new EasyMap();
        params.put("userIdTo", user.getUserId());

        // A true value for show picks PhotoAuthGive, and false picks PhotoAuthDelete.
        Route.RouteEnum route = show ? Route.RouteEnum.PhotoAuthGive : Route.RouteEnum.PhotoAuthDelete;
        ws.callService(context, route, params, null, new WebServices.WebServicesCallbacks()
        {
            @Override
            public void onWebResult(Context context, WebServices.ServiceResultCode resultCode, Route.RouteEnum route, CallerExtras callerExtras, EZJson resultJSon)
            {
                if(resultCode.isSuccess() && resultJSon.isValid())
                {
                    // A give counts as done on any successful, valid response, while a delete also
                    // needs a true "text" boolean. For example, a delete that returns
                    // {"text":false} changes nothing and shows no toast.
                    boolean checkResult = show ? true : EZJson.getBooleanValue(resultJSon, "text", false);

                    if(checkResult)
                    {
                        // The flag takes the value of show: true after a give, false after a
                        // delete. Failed calls leave it unchanged and show nothing.
                        user.setHasPictureAuthGiven(show);

                        // The toast text is chosen by the direction of the request and filled with
                        // the user's pseudo.
                        String format = show ? context.getString(R.string.privatephotos_toast_cansee) : context.getString(R.string.privatephotos_toast_cannotsee);
                        String text   = String.format(format, user.getPseudo());
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
