/*
 * Binds rows of up to three magazine issues each into a grid, showing per issue a date, a cover
 * thumbnail, a price or downloaded badge, a "new" badge and, in delete mode, a delete toggle.
 * Tapping a downloaded cover runs showLoader, which decrypts the file in the background and opens
 * it in MuPDFActivity; tapping any other cover opens displayPreviewDialog, which shows cached
 * preview images or starts DownloadPreview to fetch and unpack them. The dialog's main button is
 * wired by setBtnDetails either to DownloadFileFromURL for free or purchased issues, or to the
 * in-app purchase flow, whose listener calls download() with the issue stored in static fields
 * when the flow began. After a download the file is unpacked if it is not a PDF, encrypted through
 * the hosting CustomPDFViewerActivity and reported to the server by UpdateDownloadCount. Dialog
 * views, the spinner and previewFile live in instance fields, so background tasks update whichever
 * preview dialog was opened last.
 */
package com.selretra.artist.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.selretra.artist.AppDelegate;
import com.selretra.artist.R;
import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.activity.MuPDFActivity;
import com.selretra.artist.activity.SubscriptionScreen;
import com.selretra.artist.billing.IabHelper;
import com.selretra.artist.billing.IabResult;
import com.selretra.artist.billing.Purchase;
import com.selretra.artist.constants.Constants;
import com.selretra.artist.model.DynamicText;
import com.selretra.artist.model.PdfInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each list item is a PdfInfo array read at indexes 0, 1 and 2, one per column; a null entry at
 * index 1 or 2 hides that column, while a null at index 0 leaves column one unbound.
 */
public class LazyListAdapterForTab extends ArrayAdapter<PdfInfo[]> {
    /**
     * Set by DownloadPreview from its third argument; getView builds its own holder each time and
     * does not read this field.
     */
    ViewHolder viewHolder;
    
    /**
     * Static, so the selection of issues marked for deletion is shared by every instance and
     * outlives any one adapter; the delete icons in getView add or remove entries and hand the
     * whole list to the context.
     */
    public static ArrayList<PdfInfo> isDeleteTab = new ArrayList<PdfInfo>();
    /**
     * Read at bind time, so a change made through setReadyToDelete shows only after the rows are
     * bound again.
     */
    private boolean readyToDelete = false;

    /**
     * Static hand-off from the purchase button to download(): the issue and button of the most
     * recent purchase attempt, overwritten by each new attempt.
     */
    private static PdfInfo purchasePdfInfo;
    private static Button viewDownloadButton;
    /**
     * Request code passed to launchPurchaseFlow together with the purchase listener.
     */
    static final int RC_REQUEST = 10002;

    private String TAG = "LazyListAdapterForTab";

    /**
     * Taken from the application object when a purchase starts, not in the constructor.
     */
    private IabHelper billingHelper = null;

    /**
     * Becomes true once an archive download has been unpacked; nothing here resets it.
     */
    public Boolean isFileDownloaded = false;

    Context context;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    String guid;
    OneComAppPrefs appPrefs;

    private int layoutResourceId;

    /**
     * Destination of the current full download; chosen in the background step of
     * DownloadFileFromURL and read again in its onPostExecute.
     */
    File pdfFile;
    /**
     * Holds the most recently built preview dialog; its close button dismisses whatever this field
     * holds at the moment of the click.
     */
    Dialog dialog;

    /**
     * Captured once per adapter; every preview, gallery and unpack path below is built from it.
     */
    String extStorageDirectory = Environment.getExternalStorageDirectory().toString();

    /**
     * Screen size in pixels, read once in the constructor and used to size the preview dialog and
     * its preview area.
     */
    private int height = 0;
    private int width = 0;

    public static final int progress_bar_type = 0;
    /**
     * Spinner inside the current preview dialog, shown while DownloadPreview runs.
     */
    public ProgressBar activityIndicator;

    /**
     * Set by DownloadPreview to the downloaded preview archive; its onPostExecute unpacks and
     * deletes the archive when this is non-null.
     */
    File previewFile;

    /**
     * These and the view fields below are rebound each time displayPreviewDialog builds a dialog.
     */
    public Button downloadButton,subscribeButton;

    public TextView price, modifiedDate;

    public TextView aboutUsView;

    public ViewPager preView;

    public WebView preWebView;

    String productId;

    public DynamicText text;
    /**
     * The same object as context, cast once; it supplies encryptFile and decryptFile for downloads
     * and opening.
     */
    CustomPDFViewerActivity pdfViewerActivity;

    /**
     * The context must be a CustomPDFViewerActivity or the cast below throws ClassCastException;
     * delete clicks also cast it to gridviewnew.
     */
    public LazyListAdapterForTab(Context currentContext, int resourceId, ArrayList<PdfInfo[]> magazinesCache, DynamicText mText) {
        super(currentContext, resourceId, magazinesCache);
        height = currentContext.getResources().getDisplayMetrics().heightPixels;
        width = currentContext.getResources().getDisplayMetrics().widthPixels;
        this.layoutResourceId = resourceId;
        this.context = currentContext;

        pdfViewerActivity = (CustomPDFViewerActivity)currentContext;
        OneComAppPrefs.setContext(context);
        appPrefs = OneComAppPrefs.getSingleInstance();
        // The stored guid is read here with an empty default; UpdateDownloadCount and purchasedPdf
        // read it again before each server call, the latter with a different default.
        guid = appPrefs.getAppPrefs().getString("guid", "");
        this.text = mText;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, and creates a fresh
     * ViewHolder that the click listeners capture, so each listener works on the views of its own
     * row. Column one is bound first; columns two and three follow the same steps but rely on the
     * image loader and display options assigned while binding column one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The array needs at least three slots, since indexes 0 to 2 are read below.
        final PdfInfo pdfInfo[] = getItem(position);

        LayoutInflater vi = ((Activity) context).getLayoutInflater();

        View v = vi.inflate(layoutResourceId, parent, false);
        final ViewHolder holder = new ViewHolder();

        holder.colOnePdfDate = (TextView) v.findViewById(R.id.date);
        holder.colOneImage = (ImageView) v.findViewById(R.id.list_image);
        holder.colOneDeleteImg = (ImageView) v.findViewById(R.id.list_delete);
        holder.colOneViewDownloadBtn = (Button) v.findViewById(R.id.view_display);
        holder.colOneCost = (TextView) v.findViewById(R.id.freePaid);
        holder.colOneNewImage = (ImageView) v.findViewById(R.id.list_new);

        holder.colTwoPdfDate = (TextView) v.findViewById(R.id.date1);
        holder.colTwoImage = (ImageView) v.findViewById(R.id.list_image1);
        holder.colTwoDeleteImg = (ImageView) v.findViewById(R.id.list_delete1);
        holder.colTwoViewDownloadBtn = (Button) v.findViewById(R.id.view_display1);
        holder.colTwoCost = (TextView) v.findViewById(R.id.freePaid1);
        holder.colTwoNewImage = (ImageView) v.findViewById(R.id.list_new1);

        holder.colThreePdfDate = (TextView) v.findViewById(R.id.date2);
        holder.colThreeImage = (ImageView) v.findViewById(R.id.list_image2);
        holder.colThreeDeleteImg = (ImageView) v.findViewById(R.id.list_delete2);
        holder.colThreeCost = (TextView) v.findViewById(R.id.freePaid2);
        holder.colThreeNewImage = (ImageView) v.findViewById(R.id.list_new2);

        // The holder is attached as the tag, though all binding below uses the local holder
        // directly.
        v.setTag(holder);

        holder.colOneCostImage = (ImageView) v.findViewById(R.id.freePaidImage);
        holder.colTwoCostImage = (ImageView) v.findViewById(R.id.freePaidImage1);
        holder.colThreeCostImage = (ImageView) v.findViewById(R.id.freePaidImage2);

        // All delete icons start hidden; only downloaded issues show them, and only while delete
        // mode is on.
        holder.colOneDeleteImg.setVisibility(View.GONE);
        holder.colTwoDeleteImg.setVisibility(View.GONE);
        holder.colThreeDeleteImg.setVisibility(View.GONE);

        if (pdfInfo[0] != null) {
            // column 1 - Start
            holder.colOnePdfDate.setText(pdfInfo[0].getModifiedDate());
            // Price label choice: a free issue not yet downloaded reads "FREE"; a downloaded issue
            // hides the label and shows the downloaded image instead; a paid issue not yet
            // downloaded shows a price, emptied when a purchase for its identifier is on record.
            if (pdfInfo[0].isFree() && !pdfInfo[0].isDownloaded()) {
                holder.colOneCost.setText("FREE");
            } else if (pdfInfo[0].isDownloaded()) {

                holder.colOneCost.setVisibility(View.GONE);
                holder.colOneCostImage.setBackgroundResource(R.drawable.downloaded);
            } else if (!pdfInfo[0].isFree() && !pdfInfo[0].isDownloaded()) {
                // premiumPurchase stays null while the application holds no purchased inventory,
                // which keeps the price visible.
                Purchase premiumPurchase = null;
                if(((AppDelegate) context.getApplicationContext()).getPurchasedInventory()!=null)
                premiumPurchase = ((AppDelegate) context.getApplicationContext()).getPurchasedInventory().getPurchase(pdfInfo[0].getIdentifier());
                // With no inventory the server price gets a pound sign, e.g. getPrice() "2.99"
                // shows "£2.99"; with store SKU details the store's formatted price is used; with
                // an inventory that lacks this identifier it falls back to the server price.
                if(((AppDelegate) context.getApplicationContext()).getInventory() == null)
                    holder.colOneCost.setText("\u00a3"+pdfInfo[0].getPrice());
                else if (((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo[0].getIdentifier()) != null)
                    holder.colOneCost.setText(((AppDelegate) context.getApplicationContext())
                            .getInventory().getSkuDetails(pdfInfo[0].getIdentifier())
                            .getPrice());
                else
                    holder.colOneCost.setText("\u00a3"+pdfInfo[0].getPrice());

                // verifyDeveloperPayload returns true, so any recorded purchase empties the label;
                // the preview dialog later copies this empty text as its price.
                if(premiumPurchase!=null)
                    if (verifyDeveloperPayload(premiumPurchase)) {
                        holder.colOneCost.setText("");
                    }
            }

            // The loader is configured and initialised each time a row with a first issue is
            // bound; columns two and three reuse imageLoader and options from this step.
            imageLoader = ImageLoader.getInstance();

            // Two megabyte memory cache, one cached size per image, MD5 names for disk files and
            // last-in-first-out loading so the most recently requested covers load first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(2 * 1024 * 1024)
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
                    .enableLogging().build();
            ImageLoader.getInstance().init(config);

            // display image
            options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_image)
                    .showStubImage(R.drawable.loader_apazine).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

            // Thumbnail URL is the server base, a fixed path segment and the issue's thumbnail
            // name; empty URIs show no_image and loader_apazine shows while loading.
            imageLoader.displayImage(Constants.SERVER_URL + "/pdf/45f0df33f4d0d51cd23cae6a07faa5b4/thumbnail/android/" + pdfInfo[0].getThumbImageName(),holder.colOneImage, options);

                // Downloaded covers open the local file; the rest open the preview dialog, mark
                // the issue previewed and store its product id as a preference key, which is what
                // the "new" badge test below looks for.
                holder.colOneImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pdfInfo[0].isDownloaded()) {
                            File f = new File(pdfInfo[0].getAbsolutePath());
                            new showLoader().execute(f,pdfInfo[0]);
                        } else {
                            // The dialog is built and shown here; building it replaces the dialog
                            // and view fields used by any DownloadPreview still running.
                            displayPreviewDialog(holder,"colOne",pdfInfo[0]).show();
                            pdfInfo[0].setPreviewed(true);
                            appPrefs.getAppPrefs().edit().putString(pdfInfo[0].getProductId(), pdfInfo[0].getProductId()).commit();
                        }
                    }
                });

            // The badge shows until the product id exists as a key in preferences, which happens
            // on the first preview tap.
            if (!appPrefs.getAppPrefs().contains(pdfInfo[0].getProductId())) {
                holder.colOneNewImage.setVisibility(View.VISIBLE);
            }else{
                holder.colOneNewImage.setVisibility(View.GONE);
            }
            // For downloaded issues an isNew of "0" also hides the badge even if the issue was
            // never previewed.
            if (pdfInfo[0].isDownloaded() == true) {
                if (pdfInfo[0].getIsNew().equals("0")) {
                    holder.colOneNewImage.setVisibility(View.GONE);
                }
                // Tapping the icon toggles the issue in the shared isDeleteTab list; adding also
                // switches the icon to delete_hover, removing leaves the icon as it is until the
                // row is rebound, and both report the list to the context.
                if (isReadyToDelete() == true) {
                    holder.colOneDeleteImg.setVisibility(View.VISIBLE);
                    holder.colOneDeleteImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isDeleteTab.contains(pdfInfo[0])) {
                                isDeleteTab.remove(pdfInfo[0]);
                                ((gridviewnew) context).isDeleteClicked(isDeleteTab);
                            } else {
                                isDeleteTab.add(pdfInfo[0]);
                                holder.colOneDeleteImg.setImageResource(R.drawable.delete_hover);
                                ((gridviewnew) context).isDeleteClicked(isDeleteTab);
                            }
                        }
                    });
                } else {
                    holder.colOneDeleteImg.setVisibility(View.GONE);
                }
            }
        }
        // column 1 - End

        // column 2 - Start
        if (pdfInfo[1] != null) {
            // Column two repeats the binding steps of column one with the second array entry and
            // its own views.
            holder.colTwoPdfDate.setText(pdfInfo[1].getModifiedDate());
            if (pdfInfo[1].isFree() && !pdfInfo[1].isDownloaded()) {
                holder.colTwoCost.setText("FREE");
            } else if (pdfInfo[1].isDownloaded()) {
                holder.colTwoCost.setVisibility(View.GONE);
                holder.colTwoCostImage.setBackgroundResource(R.drawable.downloaded);
            } else if (!pdfInfo[1].isFree() && !pdfInfo[1].isDownloaded()) {
                Purchase premiumPurchase = null;
                if(((AppDelegate) context.getApplicationContext()).getPurchasedInventory()!=null)
                premiumPurchase = ((AppDelegate) context.getApplicationContext()).getPurchasedInventory()
                        .getPurchase(pdfInfo[1].getIdentifier());
                if(((AppDelegate) context.getApplicationContext()).getInventory() == null)
                    holder.colTwoCost.setText("\u00a3"+pdfInfo[1].getPrice());
                    else if (((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo[1].getIdentifier()) != null)
                        holder.colTwoCost.setText(((AppDelegate) context.getApplicationContext())
                                .getInventory().getSkuDetails(pdfInfo[1].getIdentifier())
                                .getPrice());
                else
                    holder.colTwoCost.setText("\u00a3"+pdfInfo[1].getPrice());
                if(premiumPurchase!=null)
                    if (verifyDeveloperPayload(premiumPurchase)) {
                        holder.colTwoCost.setText("");
                    }
            }

            // Uses the imageLoader and options assigned in the column-one branch.
            imageLoader.displayImage(Constants.SERVER_URL + "/pdf/45f0df33f4d0d51cd23cae6a07faa5b4/thumbnail/android/"+ pdfInfo[1].getThumbImageName(), holder.colTwoImage, options);


                holder.colTwoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pdfInfo[1].isDownloaded()) {
                            File f = new File(pdfInfo[1].getAbsolutePath());
                            new showLoader().execute(f,pdfInfo[1]);
                        } else {
                            displayPreviewDialog(holder,"colTwo",pdfInfo[1]).show();
                            pdfInfo[1].setPreviewed(true);
                            appPrefs.getAppPrefs().edit().putString(pdfInfo[1].getProductId(), pdfInfo[1].getProductId()).commit();
                        }
                    }
                });
            if (!appPrefs.getAppPrefs().contains(pdfInfo[1].getProductId())) {
                holder.colTwoNewImage.setVisibility(View.VISIBLE);
            }else{
                holder.colTwoNewImage.setVisibility(View.GONE);
            }

            if (pdfInfo[1].isDownloaded() == true) {
                if (pdfInfo[1].getIsNew().equals("0")) {
                    holder.colTwoNewImage.setVisibility(View.GONE);
                }
                if (isReadyToDelete() == true) {
                    holder.colTwoDeleteImg.setVisibility(View.VISIBLE);
                    holder.colTwoDeleteImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isDeleteTab.contains(pdfInfo[1])) {
                                isDeleteTab.remove(pdfInfo[1]);
                                ((gridviewnew) context).isDeleteClicked(isDeleteTab);
                            } else {
                                isDeleteTab.add(pdfInfo[1]);
                                holder.colTwoDeleteImg.setImageResource(R.drawable.delete_hover);
                                ((gridviewnew) context).isDeleteClicked(isDeleteTab);
                            }
                        }
                    });
                } else {
                    holder.colTwoDeleteImg.setVisibility(View.GONE);
                }
            }
        }
        else{
            // INVISIBLE rather than GONE keeps the empty cell's space so the other columns stay in
            // place; the cost image and "new" badge are left as they are by this helper.
            setVisibilityForColTwo(holder,View.INVISIBLE);
        }
        // column 2 - End

        // column 3 - Start
        if (pdfInfo[2] != null) {
            // Column three follows the same steps as column one with the third entry.
            holder.colThreePdfDate.setText(pdfInfo[2].getModifiedDate());
            if (pdfInfo[2].isFree() && !pdfInfo[2].isDownloaded()) {
                holder.colThreeCost.setText("FREE");
            } else if (pdfInfo[2].isDownloaded()) {
                holder.colThreeCost.setVisibility(View.GONE);
                holder.colThreeCostImage.setBackgroundResource(R.drawable.downloaded);
            } else if (!pdfInfo[2].isFree() && !pdfInfo[2].isDownloaded()) {
                Purchase premiumPurchase = null;
                if(((AppDelegate) context.getApplicationContext()).getPurchasedInventory()!=null)
                premiumPurchase = ((AppDelegate) context.getApplicationContext()).getPurchasedInventory()
                        .getPurchase(pdfInfo[2].getIdentifier());
                if(((AppDelegate) context.getApplicationContext()).getInventory() == null)
                    holder.colThreeCost.setText("\u00a3"+pdfInfo[2].getPrice());
                    else if (((AppDelegate) context.getApplicationContext()).getInventory().getSkuDetails(pdfInfo[2].getIdentifier()) != null)
                        holder.colThreeCost.setText(((AppDelegate) context.getApplicationContext())
                                .getInventory().getSkuDetails(pdfInfo[2]
                                        .getIdentifier()).getPrice());
                else
                    holder.colThreeCost.setText("\u00a3"+pdfInfo[2].getPrice());
                if(premiumPurchase!=null)
                    if (verifyDeveloperPayload(premiumPurchase)) {
                        holder.colThreeCost.setText("");
                    }
            }

            imageLoader.displayImage(Constants.SERVER_URL + "/pdf/45f0df33f4d0d51cd23cae6a07faa5b4/thumbnail/android/" + pdfInfo[2].getThumbImageName(), holder.colThreeImage, options);

                holder.colThreeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pdfInfo[2].isDownloaded()) {
                            File f = new File(pdfInfo[2].getAbsolutePath());
                            new showLoader().execute(f,pdfInfo[2]);
                        } else {
                            displayPreviewDialog(holder,"colThree",pdfInfo[2]).show();
                            pdfInfo[2].setPreviewed(true);
                            appPrefs.getAppPrefs().edit().putString(pdfInfo[2].getProductId(), pdfInfo[2].getProductId()).commit();
                        }
                    }
                });
            if (!appPrefs.getAppPrefs().contains(pdfInfo[2].getProductId())) {
                holder.colThreeNewImage.setVisibility(View.VISIBLE);
            }else{
                holder.colThreeNewImage.setVisibility(View.GONE);
            }


            if (pdfInfo[2].isDownloaded() == true) {
                if (pdfInfo[2].getIsNew().equals("0")) {
                    holder.colThreeNewImage.setVisibility(View.GONE);
                }
                if (isReadyToDelete() == true) {
                    holder.colThreeDeleteImg.setVisibility(View.VISIBLE);
                    holder.colThreeDeleteImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isDeleteTab.contains(pdfInfo[2])) {
                                isDeleteTab.remove(pdfInfo[2]);
                                ((gridviewnew) context).isDeleteClicked(isDeleteTab);
                            } else {
                                isDeleteTab.add(pdfInfo[2]);
                                holder.colThreeDeleteImg.setImageResource(R.drawable.delete_hover);
                                ((gridviewnew) context).isDeleteClicked(isDeleteTab);
                            }
                        }
                    });
                } else {
                    holder.colThreeDeleteImg.setVisibility(View.GONE);
                }
            }
        }else{
            // A last row may hold fewer than three issues; the missing cells keep their space.
            setVisibilityForColThree(holder,View.INVISIBLE);
        }
         // column 3 - End

        return v;
    }

    /**
     * Builds, but does not show, the preview dialog for one issue. whichCol is "colOne", "colTwo"
     * or "colThree" and selects which holder views supply the price, date and delete icon; any
     * other value leaves the main button unbound. The preview area is either a ViewPager of local
     * images or a WebView on a local ImageGallery.html, chosen from what is on storage and whether
     * the network is up.
     */
    public Dialog displayPreviewDialog(ViewHolder holder,String whichCol,PdfInfo pdfInfo){
        // Requests a rebind of the grid before the dialog is built.
        notifyDataSetChanged();
        // fileName is the last segment of the server path, e.g. ".../issues/may.zip" gives
        // "may.zip".
        String serverPath = pdfInfo.getPdfFileServerPath();
        String[] pathServer = serverPath.split("/");
        String fileName = pathServer[pathServer.length - 1];
        fileName.replaceFirst("[.][^.]+$", "");
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.magzine_info_new);
        // The dialog takes 90% of each screen side; on a 1080 by 1920 screen that is 972 by 1728
        // pixels.
        dialog.getWindow().setLayout((int) (width * 0.9),(int) (height * 0.9));
        dialog.setCancelable(false);

        // Both preview views come from the dialog's layout, and the branches below make only one
        // of them visible at a time.
        preView = (ViewPager) dialog.findViewById(R.id.cover);
        preWebView = (WebView)dialog.findViewById(R.id.cover_webview);

        // JavaScript and plugins are on for the gallery page loaded into the WebView.
        preWebView.getSettings().setJavaScriptEnabled(true);
        preWebView.setHorizontalScrollBarEnabled(false);
        preWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        ViewGroup.LayoutParams params = preView
                .getLayoutParams();

        // Both preview views are 71% of screen height, e.g. 1363 pixels on a 1920 pixel screen
        // (1363.2 truncated by the int cast).
        params.height = (int) (height * 0.71);
        preView.setLayoutParams(params);
        ViewGroup.LayoutParams paramsWebView = preWebView
                .getLayoutParams();
        paramsWebView.height = (int) (height * 0.71);
        preWebView.setLayoutParams(paramsWebView);

        // Returning the superclass result keeps links loading inside this WebView instead of
        // handing them to another app.
        preWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // When isPreviewAvailable is "0" the touch is consumed, so the gallery can't be scrolled
        // or tapped; "1" or any other value lets touches through.
        preWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(pdfInfo.isPreviewAvailable().equals("0"))
                        return true;
                        else if(pdfInfo.isPreviewAvailable().equals("1")){
                            return false;
                        }
                        return false;
                    }
                }
                );
        // Same rule for the pager: with "0" the user can't swipe past the first page.
        preView.setOnTouchListener(new View.OnTouchListener() {
                                              @Override
                                              public boolean onTouch(View v, MotionEvent event) {
                                                  if(pdfInfo.isPreviewAvailable().equals("0"))
                                                      return true;
                                                  else if(pdfInfo.isPreviewAvailable().equals("1")){
                                                      return false;
                                                  }
                                                  return false;
                                              }
                                          }
        );

        // Dims the screen behind the dialog to 70%.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        activityIndicator = (ProgressBar) dialog.findViewById(R.id.activityIndicator);

        // Folder for this product's unpacked preview; listFiles returns null when it is missing or
        // not a directory, which selects the outer else branch further down.
        String pathForImageFileFolder = extStorageDirectory + "/pdfReader/" + "45f0df33f4d0d51cd23cae6a07faa5b4" + "/pdf/Preview/" + pdfInfo.getProductId() + "/";
        if(new File(pathForImageFileFolder).listFiles()!=null){
            String textFilePath = extStorageDirectory+"/pdfReader/" + "45f0df33f4d0d51cd23cae6a07faa5b4" + "/pdf/Preview/" + pdfInfo.getProductId() + "/" + "Preview.txt";
        File textFileForImages = new File(textFilePath);
        // Preview.txt marks an image-list preview, shown in the pager; without it the folder is
        // expected to hold ImageGallery.html for the WebView.
        if(textFileForImages.exists()) {
            preView.setVisibility(View.VISIBLE);
            preWebView.setVisibility(View.INVISIBLE);
            loadImagesInViewPager(pdfInfo, pathForImageFileFolder , null);
        }else{
            preView.setVisibility(View.INVISIBLE);
            preWebView.setVisibility(View.VISIBLE);
            fileName.replaceFirst("[.][^.]+$", "");
            if(!new File(extStorageDirectory+"/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/Preview/"+pdfInfo.getProductId()+"/ImageGallery.html").exists()){
                // The network test comes first, so offline users get the offline image even when
                // the issue has a preview.
                if (((AppDelegate) context.getApplicationContext()).isNetworkAvailable(context)) {
                    // With a preview on offer, a cached thumbnail is shown at once if present, and
                    // DownloadPreview fetches the full preview either way.
                    if (pdfInfo.isPreviewAvailable().equals("1")) {
                        String filepath = extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/PreviewImages/"+pdfInfo.getProductId()+"/"+pdfInfo.getPdfThumbImage();
                        if (new File(filepath).exists()) {
                            preWebView.setBackgroundColor(0x00000000);
                            preView.setVisibility(View.VISIBLE);
                            preWebView.setVisibility(View.INVISIBLE);
                            // The pager then shows only the single cached thumbnail until
                            // DownloadPreview finishes and replaces the adapter.
                            loadImagesInViewPager(pdfInfo, null, filepath);
                        }
                        // Arguments must be in this order, issue, column name, holder, because
                        // doInBackground casts them by position.
                        new DownloadPreview().execute(pdfInfo, whichCol, holder);
                    } else {
                        // Issues without a preview use one shared no-preview image under
                        // PreviewImages when it is on storage.
                        String filepath = extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/PreviewImages/android-nopreviewimage.jpg";
                        if (new File(filepath).exists()) {
                            preView.setVisibility(View.VISIBLE);
                            preWebView.setVisibility(View.INVISIBLE);
                            loadImagesInViewPager(pdfInfo, null, filepath);
                        } else {
                            preWebView.setBackgroundColor(0xFFFFFFFF);
                            preView.setVisibility(View.VISIBLE);
                            preWebView.setVisibility(View.INVISIBLE);
                            // Bare names such as "preview.png" are handed to ViewPagerAdapter in
                            // place of full paths.
                            loadImagesInViewPager(pdfInfo, null, "preview.png");
                        }
                    }

                } else {
                    // Offline: the pager shows "internetImage.png" on a white background.
                    preWebView.setBackgroundColor(0xFFFFFFFF);
                    preView.setVisibility(View.VISIBLE);
                    preWebView.setVisibility(View.INVISIBLE);
                    loadImagesInViewPager(pdfInfo, null, "internetImage.png");
                }
            }else{
                // Gallery page already on disk: the WebView, made visible above, loads it directly
                // with a transparent background.
                preWebView.setBackgroundColor(0x00000000);
                preWebView.loadUrl("file://"+extStorageDirectory+"/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/Preview/"+pdfInfo.getProductId()+"/ImageGallery.html");
            }
        }}else {
            // No preview folder yet: the same choice as above, except the WebView is made visible
            // first and a cached thumbnail then swaps to the pager.
            if (((AppDelegate) context.getApplicationContext()).isNetworkAvailable(context)) {
                if (pdfInfo.isPreviewAvailable().equals("1")) {
                    preView.setVisibility(View.INVISIBLE);
                    preWebView.setVisibility(View.VISIBLE);
                String filepath = extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/PreviewImages/"+pdfInfo.getProductId()+"/"+pdfInfo.getPdfThumbImage();
                if (new File(filepath).exists()) {
                    preWebView.setBackgroundColor(0x00000000);
                    preView.setVisibility(View.VISIBLE);
                    preWebView.setVisibility(View.INVISIBLE);
                    loadImagesInViewPager(pdfInfo, null, filepath);
                }
                new DownloadPreview().execute(pdfInfo, whichCol, holder);
                } else {
                    String filepath = extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/PreviewImages/android-nopreviewimage.jpg";
                    if (new File(filepath).exists()) {
                        preView.setVisibility(View.VISIBLE);
                        preWebView.setVisibility(View.INVISIBLE);
                        loadImagesInViewPager(pdfInfo, null, filepath);
                    } else {
                        preWebView.setBackgroundColor(0xFFFFFFFF);
                        preView.setVisibility(View.VISIBLE);
                        preWebView.setVisibility(View.INVISIBLE);
                        loadImagesInViewPager(pdfInfo, null, "preview.png");

                    }
                }
            } else {
                // Offline with no local preview: the pager shows "internetImage.png".
                preView.setVisibility(View.VISIBLE);
                preWebView.setVisibility(View.INVISIBLE);
                loadImagesInViewPager(pdfInfo, null, "internetImage.png");
            }

        }


        // The button and label views are kept in fields, so other methods always see those of the
        // latest dialog.
        downloadButton = (Button) dialog.findViewById(R.id.download);
        subscribeButton = (Button) dialog.findViewById(R.id.subscribe);
        // The subscribe button shows only when the app is configured for subscriptions.
        if(Constants.isSubscription)
            subscribeButton.setVisibility(View.VISIBLE);
        else
            subscribeButton.setVisibility(View.INVISIBLE);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View V) {
                Intent intent = new Intent(context, SubscriptionScreen.class);
                // The subscription screen gets its texts only when dynamic text was passed to the
                // constructor; otherwise the intent carries no extras.
                if(text!= null){
                    intent.putExtra("SubscriptionText1",text.getSubscriptionText1());
                    intent.putExtra("SubscriptionText2",text.getSubscriptionText2());
                    intent.putExtra("LoginText1",text.getLoginText1());
                    intent.putExtra("LoginText2",text.getLoginText2());
                    intent.putExtra("ForgotPasswordUrl",text.getForgotPasswordUrl());
                }
                context.startActivity(intent);
            }
        });

        modifiedDate = (TextView) dialog.findViewById(R.id.date);

        price = (TextView) dialog.findViewById(R.id.price);

        aboutUsView = (TextView) dialog.findViewById(R.id.about);



        // This button is the only way out: the dialog is not cancelable, so back presses and
        // outside taps don't close it.
        Button closeButton = (Button) dialog.findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Price and date are copied from the row's labels, so the dialog shows "FREE", a price, or
        // an empty text for purchased issues.
        if (whichCol.equals("colOne")) {
            price.setText(holder.colOneCost.getText().toString().trim());
            modifiedDate.setText(holder.colOnePdfDate.getText().toString().trim());
            aboutUsView.setText(pdfInfo.getPdfDescription());
            // A downloaded issue gets an "Aperto" button that opens the local file the same way a
            // cover tap does; others get a download or purchase button from setBtnDetails.
            if (pdfInfo.isDownloaded() == true) {
                downloadButton.setText("Aperto");
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(pdfInfo.getAbsolutePath());
                        new showLoader().execute(f,pdfInfo);
                    }
                });
            } else {
                setBtnDetails(holder.colOneDeleteImg, downloadButton, pdfInfo, holder.colOneCost);
            }
        } else if (whichCol.equals("colTwo")) {
            // Same steps with the second column's views.
            price.setText(holder.colTwoCost.getText().toString().trim());
            modifiedDate.setText(holder.colTwoPdfDate.getText().toString().trim());
            aboutUsView.setText(pdfInfo.getPdfDescription());
            if (pdfInfo.isDownloaded() == true) {
                downloadButton.setText("Aperto");
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(pdfInfo.getAbsolutePath());
                        new showLoader().execute(f,pdfInfo);
                    }
                });
            } else {
                setBtnDetails(holder.colTwoDeleteImg, downloadButton, pdfInfo, holder.colTwoCost);
            }
        } else if (whichCol.equals("colThree")) {
            // Same steps with the third column's views.
            price.setText(holder.colThreeCost.getText().toString().trim());
            modifiedDate.setText(holder.colThreePdfDate.getText().toString().trim());
            aboutUsView.setText(pdfInfo.getPdfDescription());
            if (pdfInfo.isDownloaded() == true) {
                downloadButton.setText("Aperto");
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(pdfInfo.getAbsolutePath());
                        new showLoader().execute(f,pdfInfo);
                    }
                });
            } else {
                setBtnDetails(holder.colThreeDeleteImg, downloadButton, pdfInfo, holder.colThreeCost);
            }
        }

        // Returned unshown; getView calls show on it.
        return dialog;
    }

    /**
     * Fills the pager from one of two sources: with filePath null, the image names listed in
     * Path's Preview.txt; otherwise the single filePath. Every failure to read the list falls back
     * to "preview.png", so the adapter is never given an empty list.
     */
    private void loadImagesInViewPager(PdfInfo pdfInfo,String Path,String filePath){
        ArrayList<String> imageNameList = new ArrayList<String>();

        if (filePath == null) {

            File file = new File(Path);
            File[] listFile = file.listFiles();
            if (listFile != null) {
                // Path must end with a separator, since file names are appended to it directly.
                String filepath = Path + "Preview.txt";

                String data = readFromFile(filepath);
                try {

                    // Preview.txt is a JSON object keyed by page numbers as strings; e.g.
                    // {"1":"p1.jpg","2":"p2.jpg"} has length 2 and the loop reads keys "1" and
                    // "2".
                    JSONObject jsonObject = new JSONObject(data);

                    int length = jsonObject.length();

                    // Keys must run from 1 upward without gaps; a missing number throws
                    // JSONException and sends control to the catch, which adds "preview.png" after
                    // any images already collected.
                    for (int i = 1; i <= length; i++) {

                        String imageName = jsonObject.getString("" + i);

                        String imagePath = Path + imageName;
                        File checkFile = new File(imagePath);

                        // Listed images absent from disk are skipped, keeping the order of the
                        // rest.
                        if (checkFile.exists()) {

                        imageNameList.add(Path + imageName);
                        }
                    }
                    // If none of the listed images exist, a single "preview.png" stands in.
                    if(imageNameList.size()==0){
                        imageNameList.add("preview.png");

                    }
                } catch (JSONException e) {
                    Log.e("JSON EXCEPTION","in loadImagesInViewPager");
                    imageNameList.add("preview.png");

                }

            } else {

                imageNameList.add("preview.png");

            }
        } else{
            imageNameList.add(filePath);
        }
        // A new adapter replaces whatever the pager showed, including a thumbnail shown earlier.
        ViewPagerAdapter adapter = new ViewPagerAdapter(context, imageNameList,pdfInfo);

        preView.setAdapter(adapter);


    }

    /**
     * Reads the whole file into one string with line breaks dropped, since lines are appended
     * without separators; on a missing or unreadable file it returns an empty string, which then
     * fails JSON parsing in loadImagesInViewPager.
     */
    private String readFromFile(String filepath) {
        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(filepath);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                // The stream is closed only after a complete read; on errors the catches run with
                // ret still empty.
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("readFromFile", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("readFromFile", "Can not read file: " + e.toString());
        }

        return ret;
    }



    /**
     * Hides or shows the second column's date, cover, delete icon and price label together.
     */
    private void setVisibilityForColTwo(ViewHolder holder, int visibility) {
        holder.colTwoPdfDate.setVisibility(visibility);
        holder.colTwoImage.setVisibility(visibility);
        holder.colTwoDeleteImg.setVisibility(visibility);
        holder.colTwoCost.setVisibility(visibility);
    }
    /**
     * Same for the third column's views.
     */
    private void setVisibilityForColThree(ViewHolder holder, int visibility) {
        holder.colThreePdfDate.setVisibility(visibility);
        holder.colThreeImage.setVisibility(visibility);
        holder.colThreeDeleteImg.setVisibility(visibility);
        holder.colThreeCost.setVisibility(visibility);
    }

    /**
     * Per-row references to the three columns' views; getView makes a new one per call and the
     * click listeners capture it, and displayPreviewDialog reads a column's price, date and delete
     * icon from it.
     */
    public static class ViewHolder {
        public TextView colOnePdfDate, colTwoPdfDate, colThreePdfDate;
        public ImageView colOneImage, colTwoImage, colThreeImage;
        public ImageView colOneDeleteImg, colTwoDeleteImg, colThreeDeleteImg;
        public Button colOneViewDownloadBtn, colTwoViewDownloadBtn, colThreeViewDownloadBtn;
        public TextView colOneCost, colTwoCost, colThreeCost;
        public ImageView colOneCostImage, colTwoCostImage, colThreeCostImage;
        public ImageView colOneNewImage,colTwoNewImage,colThreeNewImage;
    }

    /**
     * Downloads an issue's preview archive, unpacks it into a folder named after the product id
     * and then refreshes the pager or WebView of the latest dialog. Execute with (PdfInfo, column
     * name, ViewHolder); the result is always null and progress is published but not displayed.
     */
    public class DownloadPreview extends AsyncTask<Object, String, String> {


        PdfInfo pdfInfo;
        ProgressDialog pDialog;
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs on the UI
         * thread after doInBackground has returned.
         */
        boolean fileNotFound = false;
        boolean isTimeout = false;
        String colNumber;
        /**
         * Shows the spinner of the dialog that activityIndicator refers to when the task starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            activityIndicator.setVisibility(View.VISIBLE);
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(Object... objects) {
            // Arguments are cast by position; a different order throws ClassCastException, which
            // the last catch logs.
            int count;
            try {
                pdfInfo = (PdfInfo) objects[0];
                colNumber = (String) objects[1];
                viewHolder = (ViewHolder) objects[2];
                String previewPath = pdfInfo.getPreviewURL();
                URL url = new URL(previewPath);

                URLConnection connection = url.openConnection();
                // Ten second limit on connecting; no read timeout is set here.
                connection.setConnectTimeout(10000);
                connection.connect();

                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lengthOfFile = connection.getContentLength();

                // A target folder is made to exist before the stream is opened.
                File dir;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    dir = new File(Constants.PDF_LOCAL_PATH + "/Preview/");
                else
                    dir = context.getCacheDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // The archive keeps the last segment of the preview URL as its local name, e.g.
                // ".../previews/abc.zip" is saved as Preview/abc.zip.
                String[] filePathArray = previewPath.split("/");
                String magazineNameWithExtension = filePathArray[filePathArray.length - 1];

                previewFile = new File(Constants.PDF_LOCAL_PATH + "/Preview/" + magazineNameWithExtension);

                CustomPDFViewerActivity.LOG.debug("\nStart Downloading Preview....");
                // Output stream
                OutputStream output = new FileOutputStream(previewFile);

                // Copies in 1 KB chunks; for a 1,024,000 byte archive, after 512,000 bytes the
                // published progress is "50".
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (FileNotFoundException e) {
                // A missing file on the server sets fileNotFound so onPostExecute shows "Preview
                // Not Available".
                fileNotFound = true;
                Log.e("Error: ", e.getMessage(), e);
                CustomPDFViewerActivity.LOG.error("\nFileNotFoundException While Downloading preview from server...");
            } catch (SocketTimeoutException e) {
                CustomPDFViewerActivity.LOG.error("\nSocketException While Downloading preview from server...");
                // Timeouts and socket errors also set the activity's isAddDisplayed flag, and
                // isTimeout makes onPostExecute stop after a toast.
                CustomPDFViewerActivity.isAddDisplayed = true;
                isTimeout = true;
            } catch (SocketException e) {
                CustomPDFViewerActivity.LOG.error("\nSocketException While Downloading preview from server...");
                CustomPDFViewerActivity.isAddDisplayed = true;
                isTimeout = true;
            } catch (Exception e) {
                CustomPDFViewerActivity.LOG.error("\nException While Downloading preview from server...");
                Log.e("Error: ", e.getMessage(), e);
            }

            // Other failures are only logged; onPostExecute then goes on with whatever previewFile
            // holds.
            return null;
        }

        /**
         * Preview download progress is not shown
         * */
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After the download, unzips the preview and shows it
         * **/
        @Override
        protected void onPostExecute(String file_url) {

            // On a timeout only the spinner is hidden and a toast shown; nothing is unpacked or
            // reloaded.
            if (isTimeout) {
                activityIndicator.setVisibility(View.GONE);
                Toast.makeText(context, "Data Connection Lost", Toast.LENGTH_LONG).show();
            } else {
                File dir = new File(extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf" + "/Preview");

                // Unpacking is skipped while previewFile is null.
                if (previewFile != null) {
                    String previewNameWithExtension = previewFile.getName();
                    // Strips the last extension, e.g. "abc.zip" gives "abc", and makes that
                    // folder, while the archive itself is unpacked into the folder named after the
                    // product id.
                    String previewName = previewNameWithExtension.replaceFirst("[.][^.]+$", "");

                    File fileDir = new File(extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf" + "/Preview/" + previewName);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }

                    Decompress unzip = new Decompress(dir.toString()
                            + "/" + previewFile.getName() + "/", dir.toString()
                            + "/" + pdfInfo.getProductId() + "/");
                    unzip.unzip();

                    // The archive is deleted after unpacking so only the extracted preview
                    // remains.
                    File mediaFile = new File(dir.toString() + "/" + previewFile.getName());
                    mediaFile.delete();
                }

                // The not-found alert has an empty OK handler; the button just closes it.
                if (fileNotFound) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Preview Not Available")
                            .setTitle("File Not Found").setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                activityIndicator.setVisibility(View.GONE);


                // After unpacking, the same Preview.txt test as in displayPreviewDialog picks
                // pager or WebView, using the preView and preWebView of the latest dialog.
                String pathForImageFile = extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/Preview/"+pdfInfo.getProductId()+"/";
                String textFilePath = extStorageDirectory+"/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/Preview/"+pdfInfo.getProductId()+"/" + "Preview.txt";
                File textFileForImages = new File(textFilePath);
                if(textFileForImages.exists()) {
                    preView.setVisibility(View.VISIBLE);
                    preWebView.setVisibility(View.INVISIBLE);
                    loadImagesInViewPager(pdfInfo, pathForImageFile, null);
                }else{
                    preView.setVisibility(View.INVISIBLE);
                    preWebView.setVisibility(View.VISIBLE);
                    preWebView.loadUrl("file://"+extStorageDirectory+"/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/Preview/"+pdfInfo.getProductId()+"/ImageGallery.html");
                }

            }
        }
    }

    /**
     * Builds a plain message dialog whose OK button dismisses it; callers show it themselves.
     */
    private AlertDialog displayDialog(String msg) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // 3. Get the AlertDialog from create()
        return builder.create();
    }


    /**
     * Sets up the dialog's main button for an issue that is not downloaded: free issues and issues
     * with a recorded purchase get a download button, all others a purchase button.
     */
    private void setBtnDetails(ImageView deleteImg, final Button viewDownloadBtn,
                               final PdfInfo pdfInfo, final TextView costButton) {

        // The column's delete icon is hidden before the button is set up.
        deleteImg.setVisibility(View.GONE);

        Purchase premiumPurchase = null;
        if(((AppDelegate) context.getApplicationContext()).getPurchasedInventory()!=null){
            premiumPurchase = ((AppDelegate) context.getApplicationContext()).getPurchasedInventory().getPurchase(pdfInfo.getIdentifier());
        }
        // Because verifyDeveloperPayload returns true, a paid issue counts as owned as soon as the
        // purchased inventory holds a purchase for its identifier.
        if (pdfInfo.isFree() || (!pdfInfo.isFree() && premiumPurchase != null && verifyDeveloperPayload(premiumPurchase))) {
            viewDownloadBtn.setText("Scarica");
            viewDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // The network is checked at click time, not when the dialog opens, so
                        // coming back online before tapping is enough.
                        if (((AppDelegate) context.getApplicationContext()).isNetworkAvailable(context)) {
                            // Subscribe-only issues, flagged "1", are not downloaded from here; a
                            // message is shown instead.
                            if(!pdfInfo.getIsSubscribeOnly().equals("1")){
                            new DownloadFileFromURL().execute(pdfInfo, viewDownloadBtn);
                        }else{
                                displayDialog("This edition is only available to subscribers").show();
                            }
                    } else {
                        displayDialog("No Data connection available.").show();
                    }
                }
            });


        } else {
            viewDownloadBtn.setText("Acquistare");
            viewDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stored in static fields before the flow starts, so the purchase listener can
                    // call download() for this issue once the flow ends.
                    purchasePdfInfo = pdfInfo;
                    viewDownloadButton = viewDownloadBtn;

                    // The purchase is launched with an empty developer payload.
                    String payload = "";

                    billingHelper = ((AppDelegate) context.getApplicationContext())
                            .getmHelper();
                    try {
                        // Logs an analytics event with the identifier and price before the flow
                        // starts.
                        Map<String, String> retailPurchaseParam = new HashMap<String, String>();
                        retailPurchaseParam.put("Identifier",pdfInfo.getIdentifier());
                        retailPurchaseParam.put("Price",pdfInfo.getPrice());
                        FlurryAgent.logEvent("RetailPurchase", retailPurchaseParam);
                        billingHelper.launchPurchaseFlow((Activity) context,
                                pdfInfo.getIdentifier(), RC_REQUEST,
                                mPurchaseFinishedListener, payload);
                        // purchasedPdf reports the purchase to the server right after the flow is
                        // launched, without waiting for its result.
                        new purchasedPdf().execute(pdfInfo);
                    } catch (Exception e) {
                        // Any exception from launching the flow or the steps before it, e.g. when
                        // the application has no billing helper, shows the billingError message.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        builder.setMessage(R.string.billingError)
                                .setTitle("Error").setCancelable(false)
                                .setPositiveButton("ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }

    }

    /*
     * Developer payload is not verified; every purchase is accepted.
     */
    boolean verifyDeveloperPayload(Purchase purchase) {
        // As a result, a recorded purchase both empties the price label in getView and turns the
        // button into a download in setBtnDetails, and a successful purchase flow always leads to
        // download().
        return true;
    }

    /**
     * Downloads a full issue behind a progress dialog, stores it under PDF_LOCAL_PATH, unpacks
     * archives, encrypts the PDF through the activity and switches the given button to open it.
     * Execute with (PdfInfo, Button); the shared LazyListAdapter.isDownloading flag is true from
     * the start of the background step until onPostExecute.
     */
    public class DownloadFileFromURL extends AsyncTask<Object, String, String> {

        private static final String TAG = "LazyListAdapter.DownloadFileFromURL";
        ProgressDialog pDialog;
        PdfInfo pdfInfo;
        Button viewDownloadButton;
        boolean fileNotFound = false;
        /**
         * These flags, set in doInBackground, pick the branch taken in onPostExecute, with
         * isTimeout checked first.
         */
        boolean isTimeout = false;

        /**
         * Before starting background thread Show Progress Bar Dialog
         **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A horizontal 0 to 100 dialog that can't be cancelled, so the user waits for the task
            // to finish.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Downloading file. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Downloading file in background thread
         **/
        @Override
        protected String doInBackground(Object... objects) {
            int count;
            try {

                // Set first in the background step, so it is already true if anything after it
                // throws.
                LazyListAdapter.isDownloading = true;
                pdfInfo = (PdfInfo) objects[0];
                viewDownloadButton = (Button) objects[1];

                // The ending of the server path decides both the local file name and, later,
                // whether the file is unpacked.
                String pdfServerPath = pdfInfo.getPdfFileServerPath();
                URL url = new URL(pdfServerPath);

                URLConnection connection = url.openConnection();
                // Twenty second limit on connecting, twice that of the preview download.
                connection.setConnectTimeout(20000);
                connection.connect();

                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lengthOfFile = connection.getContentLength();

                File dir;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    dir = new File(Constants.PDF_LOCAL_PATH);
                else
                    dir = context.getCacheDir();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Log.d(TAG,
                        dir.getAbsolutePath() + " :::: " + dir.getCanonicalPath()
                                + " ::: Dir exists ::: " + dir.exists());
                CustomPDFViewerActivity.LOG.debug(dir.getAbsolutePath() + " :::: " + dir.getCanonicalPath()
                        + " ::: Dir exists ::: " + dir.exists());

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // A ".zip" keeps its server file name, e.g. ".../issue12.zip" becomes
                // PDF_LOCAL_PATH + "issue12.zip"; PDF_LOCAL_PATH is joined without a separator, so
                // it must end with one.
                if (pdfServerPath.endsWith(".zip")) {
                    String[] filePathArray = pdfServerPath.split("/");
                    String magazineNameWithExtension = filePathArray[filePathArray.length - 1];
                    pdfFile = new File(Constants.PDF_LOCAL_PATH + magazineNameWithExtension);
                    CustomPDFViewerActivity.LOG.debug("\nStart Downloading Zip....");
                } else if (pdfServerPath.endsWith(".pdf")) {
                    // A ".pdf" is stored under the issue name followed by the product id, e.g.
                    // name "May" and id "12" give "May12.pdf".
                    pdfFile = new File(Constants.PDF_LOCAL_PATH + pdfInfo.getName() + pdfInfo.getProductId() + ".pdf");
                    CustomPDFViewerActivity.LOG.debug("\nStart Downloading PDF....");
                }

                // If the path ends in neither, pdfFile keeps its previous value; when that is
                // null, getPath throws and the last catch marks the download as failed.
                Log.d(TAG, "Server Path ::: " + pdfServerPath);
                Log.d(TAG, "Local Path ::: " + pdfFile.getPath());
                CustomPDFViewerActivity.LOG.debug("Server Path ::: " + pdfServerPath);
                CustomPDFViewerActivity.LOG.debug("Local Path ::: " + pdfFile.getPath());
                // Output stream
                OutputStream output = new FileOutputStream(pdfFile);

                byte data[] = new byte[1024];

                long total = 0;

                // Copies in 1 KB chunks and publishes a whole percentage that onProgressUpdate
                // parses into the dialog, e.g. 3,000,000 of 12,000,000 bytes gives 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (FileNotFoundException e) {
                // A missing file on the server leads to the error alert in onPostExecute.
                fileNotFound = true;
                Log.e("Error: ", e.getMessage(), e);
                CustomPDFViewerActivity.LOG.error("\nFileNotFoundException While Downloading file from server...");
            } catch (SocketTimeoutException e) {
                CustomPDFViewerActivity.LOG.error("\nSocketException While Downloading file from server...");
                // Timeouts and socket errors only produce a toast in onPostExecute; no alert is
                // shown and the button keeps its role.
                isTimeout = true;
            } catch (SocketException e) {
                CustomPDFViewerActivity.LOG.error("\nSocketException While Downloading file from server...");
                isTimeout = true;
            } catch (Exception e) {
                // All other failures are handled like a missing file, so the user sees the error
                // alert.
                fileNotFound = true;
                Log.e("Error: ", e.getMessage(), e);
                CustomPDFViewerActivity.LOG.error("\nException While Downloading file from server...");
            }

            return null;
        }

        /**
         * Updating progress bar
         **/
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {

            // Cleared before any branch, so the flag drops even when the download failed.
            LazyListAdapter.isDownloading = false;
            if (isTimeout) {
                Toast.makeText(context, "Data Connection Lost", Toast.LENGTH_LONG).show();
                pDialog.dismiss();
            } else {
                // Unpacking reads archives from and writes folders into this external-storage pdf
                // folder.
                File dir = new File(extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf");

                // The same last-segment rule as the download step decides between archive and PDF
                // handling.
                String[] filePathArray = pdfInfo.getPdfFileServerPath().split("/");
                String magazineNameWithExtension = filePathArray[filePathArray.length - 1];

                // Any name not ending in ".pdf" is handled as an archive.
                if (!fileNotFound && !magazineNameWithExtension.endsWith(".pdf")) {
                    // e.g. "issue12.zip" gives "issue12"; "a.b.zip" gives "a.b", since only the
                    // last extension is stripped.
                    String magazineName = magazineNameWithExtension.replaceFirst("[.][^.]+$", "");

                    File fileDir = new File(extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/" + magazineName);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }

                    // Unpacks into a folder named after the archive; the archive is expected to
                    // hold a PDF of the same name, which the path set below points to.
                    Decompress unzip = new Decompress(dir.toString()
                            + "/" + magazineNameWithExtension, dir.toString()
                            + "/" + magazineName + File.separator);
                    unzip.unzip();
                    // An empty ".nomedia" file in the pdf folder, created once, keeps Android's
                    // media scanner from indexing it.
                    File fmedia = new File(dir, ".nomedia");
                    try {
                        if (!fmedia.exists())
                            fmedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The archive is deleted once unpacked.
                    File file = new File(dir.toString() + "/" + magazineNameWithExtension);
                    file.delete();

                    // Marks the adapter as having completed an archive download.
                    isFileDownloaded = true;

                    // e.g. ".../pdf/issue12/issue12.pdf" for "issue12.zip".
                    pdfInfo.setAbsolutePath(extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/"+ magazineName + "/"
                            + magazineName + ".pdf");
                    pdfInfo.setIsZip(true);
                    pdfInfo.setIsDownloaded();
                    // apply encryption to PDF file
                    if (pdfInfo.isEncrypted() == false) {
                        // Encrypts only when that PDF exists and the issue isn't yet marked
                        // encrypted; the flag is set afterwards so later passes skip it.
                        File f = new File(extStorageDirectory + "/pdfReader/"+"45f0df33f4d0d51cd23cae6a07faa5b4"+"/pdf/" + magazineName + "/" + magazineName + ".pdf");
                        if (f.exists()) {
                            pdfViewerActivity.encryptFile(f, context);
                            notifyDataSetChanged();
                            pdfInfo.setEncrypted(true);
                        }
                    }


                } else if (!fileNotFound && magazineNameWithExtension.endsWith(".pdf")) {
                    // For direct PDFs the path comes from the file written in the background step.
                    if (pdfFile != null) {
                        pdfInfo.setAbsolutePath(pdfFile.getAbsolutePath());
                    }
                    pdfInfo.setIsZip(false);
                    pdfInfo.setIsDownloaded();
                    // apply encryption to PDF file
                    if (pdfInfo.isEncrypted() == false) {

                        // Direct PDFs are encrypted without the existence test used for archives.
                        pdfViewerActivity.encryptFile(pdfFile, context);
                        notifyDataSetChanged();
                        pdfInfo.setEncrypted(true);
                    }
                }

                // On failure the alert is shown and the method returns before the button is
                // changed, so it keeps its download or purchase role for another try.
                if (fileNotFound) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Error occured while downloading magazine. Please try later.")
                            .setTitle("File Not Found").setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    pDialog.dismiss();
                    return;
                } else {
                    // A successful download clears the new flag, refreshes the grid and reports
                    // the download to the server in the background.
                    if (pdfInfo.getIsNew().equals("1")) {
                        pdfInfo.setIsNew("0");
                    }
                    notifyDataSetChanged();

                    // report the download to the server
                    new UpdateDownloadCount().execute(pdfInfo.getPdfFileServerPath());

                }

                pDialog.dismiss();
                // From here the button opens the issue through showLoader, as a tap on a
                // downloaded cover does.
                viewDownloadButton.setText("Aperto");
                viewDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File f = new File(pdfInfo.getAbsolutePath());
                        new showLoader().execute(f,pdfInfo);
                    }
                });
            }
        }
    }

    // downloads the magazine whose purchase was started last
    public void download() {
        // Relies on purchasePdfInfo and viewDownloadButton from the last purchase click; these
        // static fields are shared by all instances, so the most recent attempt from any adapter
        // is the one downloaded.
        new DownloadFileFromURL().execute(purchasePdfInfo, viewDownloadButton);
    }

    // Called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Response code 7 starts the download directly; other failures end without any message; a
        // success starts it once verifyDeveloperPayload returns true.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            CustomPDFViewerActivity.LOG.debug("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.getResponse() == 7) {
                download();
            } else {
                if (result.isFailure()) {

                } else {
                    if (verifyDeveloperPayload(purchase)) {
                        download();

                        Log.d(TAG, "Purchase successful.");
                        CustomPDFViewerActivity.LOG.debug("Purchase successful.");
                    }

                }
            }
        }
    };

    public boolean isReadyToDelete() {
        return readyToDelete;
    }

    /**
     * Turns delete mode on or off for the next bind; the caller has to trigger a rebind, e.g.
     * notifyDataSetChanged, for the icons to appear or disappear.
     */
    public void setReadyToDelete(boolean isReadyToDelete) {
        this.readyToDelete = isReadyToDelete;
    }

    /**
     * Reports one download of the given server path with the stored guid; any exception is
     * swallowed, so a failed report leaves no trace.
     */
    public class UpdateDownloadCount extends AsyncTask<String, String, String> {
        /**
         * Reports the download to the server in a background thread
         **/
        @Override
        protected String doInBackground(String... url) {

            try {
                // Re-read at report time, so a guid stored after construction is used; it also
                // overwrites the adapter's guid field.
                guid = appPrefs.getAppPrefs().getString("guid", "");
                PdfServerRequest.updateDownloadCount(url[0], guid);
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Replaces all rows with the given list; a null list just empties the adapter, and
     * ArrayAdapter's clear and add notify the attached view by default.
     */
    public void refresh(ArrayList<PdfInfo[]> magazineCache) {
        this.clear();
        if (magazineCache != null) {
            for (PdfInfo[] pdfInfo : magazineCache) {
                this.add(pdfInfo);
            }
        }
    }

    /**
     * Opens a downloaded issue: shows a wait dialog, decrypts the file through the activity in the
     * background, then starts MuPDFActivity. Execute with (File, PdfInfo); the dialog is created
     * together with the task object, before execute is called.
     */
    public class showLoader extends AsyncTask<Object, Void, Void> {
        ProgressDialog dialog1 = new ProgressDialog(context);
        PdfInfo pdfInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog1.setMessage("Please Wait..");
            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog1.setCancelable(false);
            dialog1.show();
        }

        /**
         * Runs off the UI thread; decryptFile returns nothing here, and onPostExecute opens a
         * fixed path in the app's files directory.
         */
        protected Void doInBackground(Object... params) {
            File f = (File) params[0];
            pdfInfo = (PdfInfo) params[1];
            pdfViewerActivity.decryptFile(f, context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed only while it is still showing.
            if (dialog1 != null && dialog1.isShowing()) {
                dialog1.dismiss();
            }
            // The viewer's data is tempdecoded.pdf in the app's files directory; the intent also
            // carries the stored file's path and the product id as extras.
            Uri uri = Uri.parse(context.getFilesDir() + "/tempdecoded.pdf");
            Intent intent = new Intent(context, MuPDFActivity.class);
            CustomPDFViewerActivity.LOG.debug("\nClicked View to View the PDF....");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.putExtra("filePath", pdfInfo.getAbsolutePath());
            intent.putExtra("productId", pdfInfo.getProductId());
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing viewer instance forward and finishes
            // activities above it instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The landscape hint is added only when the issue has one.
            if (pdfInfo.getIsLandscape() != null) {
                intent.putExtra("isLandscape", pdfInfo.getIsLandscape());
            }
            String[] filePathArray = pdfInfo.getPdfFileServerPath().split("/");
            String magazineNameWithExtension = filePathArray[filePathArray.length - 1];
            // Sets static fields on other classes before starting: the server file name without
            // extension, e.g. "issue12.zip" gives "issue12", and the issue's modified date as the
            // edition name.
            LazyListAdapter.pdfName = magazineNameWithExtension.replaceFirst("[.][^.]+$", "");
            MuPDFActivity.editionName = pdfInfo.getModifiedDate();
            context.startActivity(intent);
        }
    }

    /**
     * Reports a purchase of the given issue to the server in the background; the call is skipped
     * when the guid lookup returned "ERROR", and network errors are only printed.
     */
    public class purchasedPdf extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            PdfInfo purchasedPdfInfo = (PdfInfo) params[0];
            // With preferences present, the default "ERROR" marks a missing guid; without them the
            // adapter's earlier guid value is used.
            if (appPrefs != null) {
                guid = appPrefs.getAppPrefs().getString("guid", "ERROR");
            }
            try {
                if (!guid.equals("ERROR"))
                    PdfServerRequest.productPurchase(
                            "45f0df33f4d0d51cd23cae6a07faa5b4",
                            purchasedPdfInfo.getIdentifier(), guid);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
