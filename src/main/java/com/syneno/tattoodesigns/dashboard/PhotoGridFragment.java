/*
 * Shows a paged grid of four images, fetching each page of entries from a server and caching them
 * in an ordered list that is also published on the application object. onCreate builds that list
 * from ImageStore and the saved TOTAL_COUNT preference before any view exists. bindViews then
 * loads the current page through changePage(-2), and the next and previous frames call changePage
 * with 1 or -1. changePage moves pageIndex first, then either shows cached entries or sends a
 * request whose ImageListCallback appends new entries or moves pageIndex back. showImages binds
 * each entry to its ImageView through the view tag, which the click listener reads to open the
 * detail screen with the entry's absolute list position.
 */
package com.syneno.tattoodesigns.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.progressview.ProgressHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syneno.tattoodesigns.DashboardActivity;
import com.syneno.tattoodesigns.MyApplication;
import com.syneno.tattoodesigns.analytics.AnalyticsUtils;
import com.syneno.tattoodesigns.api.UrlBuilder;
import com.syneno.tattoodesigns.core.AdTestDevices;
import com.syneno.tattoodesigns.core.AppUtils;
import com.syneno.tattoodesigns.core.Logger;
import com.syneno.tattoodesigns.effect.MessageHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import cz.msebera.android.httpclient.Header;
import com.syneno.tattoodesigns.storage.ImageStore;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PhotoGridFragment extends Fragment{
    /**
     * Log tag, taken from the runtime simple class name.
     */
    private String tag = this.getClass().getSimpleName();
    private FrameLayout nextFrame,previousFrame;
    private  ImageView imageView1,imageView2,imageView3,imageView4;
    private ProgressBar progressBar1,progressBar2,progressBar3,progressBar4;
    private TextView noMediaText;
    /**
     * Set once in initImageLoader from the library's shared instance; showImages uses it to start
     * loads and resetViews uses it to cancel them.
     */
    ImageLoader imageLoader;
    private MessageHelper messageHelper = new MessageHelper();
    /**
     * Used both as the server page size and as the stride between pages in imageList, one entry
     * for each of the four views.
     */
    private int pageSize = 4;
    /**
     * Zero-based current page. The fields live as long as the fragment, so a recreated view
     * reloads this same page through the changePage(-2) call in bindViews.
     */
    private int pageIndex = 0;
    /**
     * Server-reported entry count, read from and saved to the TOTAL_COUNT preference. Zero means
     * no total is known, and the navigation listener then reloads page 0 instead of moving.
     */
    private int totalCount = 0;
    /**
     * Default size, replaced in onCreate by AdTestDevices.getImageSize and passed to
     * UrlBuilder.getImageUrl for every slot.
     */
    private int imageSize = 720;
    /**
     * Kept only so that the next request can cancel any requests still pending on it before a new
     * client is made.
     */
    private AsyncHttpClient httpClient;
    /**
     * Created on first use in setLoading and reused after that.
     */
    private ProgressHelper progressView;
    /**
     * Entries in server order: position p holds the entry at server offset p, so page n spans
     * positions n*4 to n*4+3. Responses are appended, which keeps that mapping as long as the list
     * holds exactly pageIndex*pageSize entries when a request is sent.
     */
    private ArrayList<ImageData> imageList = new ArrayList<ImageData>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.logScreen(getActivity(), "Dashboard");
        imageSize = AdTestDevices.getImageSize(getActivity());
        initImageLoader();
        ImageStore store = new ImageStore(getActivity());
        // This count is the one saved after the last successful page response.
        totalCount = AppUtils.getIntPreference(getActivity(), "TOTAL_COUNT", 0);
        imageList.clear();
        imageList.addAll(store.getImages());
        // The list and count go to MyApplication and are read back, so afterwards imageList and
        // totalCount hold whatever the application object returns.
        storeImages(getActivity(), imageList, totalCount);
        restoreImages(getActivity());
    }

    /**
     * Any exception is only logged, and imageLoader then stays null.
     */
    private void initImageLoader(){
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound again each time the view is created, and bindViews ends by loading the
        // page at the current pageIndex.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        try {

            bindViews(view);
        }catch(Exception ex){
            Logger.logException(ex);
        }
        return  view;
    }
    /**
     * Looks up the four image views and progress bars, hides the bars and the no-service text, and
     * attaches the two shared click listeners. The final call uses -2 so that changePage keeps
     * pageIndex and only loads and shows the current page.
     */
    private void bindViews(View view){
        noMediaText = (TextView)view.findViewById(R.id.imgNoMedia);
        noMediaText.setText(R.string.no_service_available);
        noMediaText.setVisibility(View.GONE);
        nextFrame = (FrameLayout)view.findViewById(R.id.frm_next);
        nextFrame.setOnClickListener(navClickListener);
        previousFrame =(FrameLayout)view.findViewById(R.id.frm_previous);
        previousFrame.setOnClickListener(navClickListener);
        imageView1 = (ImageView) view.findViewById(R.id.image01);
        imageView1.setOnClickListener(imageClickListener);
        imageView2 = (ImageView) view.findViewById(R.id.image02);
        imageView2.setOnClickListener(imageClickListener);
        imageView3 = (ImageView) view.findViewById(R.id.image03);
        imageView3.setOnClickListener(imageClickListener);
        imageView4 = (ImageView) view.findViewById(R.id.image04);
        imageView4.setOnClickListener(imageClickListener);
        progressBar1   = (ProgressBar)view.findViewById(R.id.progressBar01);
        progressBar1.setVisibility(View.GONE);
        progressBar2   = (ProgressBar)view.findViewById(R.id.progressBar02);
        progressBar2.setVisibility(View.GONE);
        progressBar3   = (ProgressBar)view.findViewById(R.id.progressBar03);
        progressBar3.setVisibility(View.GONE);
        progressBar4   = (ProgressBar)view.findViewById(R.id.progressBar04);
        progressBar4.setVisibility(View.GONE);
        changePage(-2);
    }

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the ImageData set by showImages. It is null after resetViews and for an
            // empty slot on a short last page.
            ImageData data = (ImageData)view.getTag();
            if(data!=null){
                // This is the absolute position in imageList, for example pageIndex 1 and
                // imageView3 give 1*4+2 = 6.
                int imageIndex = 0;
                if(view == imageView1){
                    imageIndex = pageIndex*pageSize;
                }else if(view == imageView2){
                    imageIndex = pageIndex*pageSize +1;
                }else if(view == imageView3){
                    imageIndex = pageIndex*pageSize +2;
                }else if(view==imageView4){
                    imageIndex = pageIndex*pageSize +3;
                }
                openImageDetail(data, imageIndex);
            }else {
                Logger.log(tag, "No photo");
            }

        }
    };
    /**
     * Serialises the entry to JSON with Gson and passes it, with the index and totalCount as
     * strings, to DashboardActivity.showImageDetails. Hosted by any other activity, nothing opens;
     * exceptions are logged.
     */
    private void openImageDetail(ImageData data,int index){
        try {
            Gson gson = new Gson();
            String json = gson.toJson(data);
            Logger.log(tag, "Category::" + json);
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity homeActivity = (DashboardActivity) getActivity();
                if (homeActivity != null) {
                    homeActivity.showImageDetails("" + index, "" + totalCount, json);
                }
            }
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }

    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no known total, both buttons act as a reload of the first page rather than
            // navigation.
            if(totalCount!=0) {
                // Integer division, for example 14/4 logs 3.
                Logger.log(tag,"page number:"+ totalCount/pageSize);
                if (view == nextFrame) {
                    // The last page index is (totalCount-1)/pageSize, for example 14 images with
                    // pageSize 4 give pages 0 to 3, and page 3 holds entries 12 and 13.
                    if (pageIndex != (totalCount-1)/pageSize) {
                        // The ad is requested right after changePage returns, whether the page
                        // came from imageList or a request is still pending or was refused for
                        // lack of network.
                        changePage(1);
                        if (getActivity() instanceof DashboardActivity) {
                            final DashboardActivity homeActivity = (DashboardActivity) getActivity();
                            if (homeActivity != null) {
                                homeActivity.showAd();
                            }
                        }
                    }
                } else if (view == previousFrame) {
                    // Page 0 is the lower bound, so previous does nothing there.
                    if (pageIndex != 0) {
                        changePage(-1);
                        if (getActivity() instanceof DashboardActivity) {
                            final DashboardActivity homeActivity = (DashboardActivity) getActivity();
                            if (homeActivity != null) {
                                homeActivity.showAd();
                            }
                        }
                    }
                }
            }else{
                Logger.log(tag, "total page is "+totalCount);
                changePage(0);
            }

        }
    };
    /**
     * The argument is 1 for next, -1 for previous, 0 for the first page, and any other value keeps
     * pageIndex. pageIndex is moved before loading, so every request callback path that gives up
     * must undo the move using the same direction.
     */
    public void changePage(int direction){
        try {
            // Views are cleared and their pending loads cancelled before pageIndex moves, so each
            // page starts from four blank slots.
            resetViews();
            if(direction==1){
                pageIndex=pageIndex+1;
            }else if(direction==-1){
                pageIndex=pageIndex-1;
            }else if(direction==0){
                pageIndex=0;
            }
            // This is the entry count needed to fill the whole page, for example pageIndex 1 needs
            // 8 entries. If imageList already holds that many, no request is sent.
            int requiredCount = pageIndex*pageSize+pageSize;
            if(imageList.size()>=requiredCount){
                showImages();
                if (getActivity() instanceof DashboardActivity) {
                    DashboardActivity homeActivity = (DashboardActivity) getActivity();
                    if (homeActivity != null) {
                        homeActivity.refreshRotateAd();
                    }
                }
            }else{
                // Covers a short last page. For example, with totalCount 14, page 3 requires 16
                // entries, but all 14 are cached, so its two entries are shown with no request.
                if (totalCount != 0 && totalCount == imageList.size()) {
                    showImages();
                    if (getActivity() instanceof DashboardActivity) {
                        DashboardActivity homeActivity = (DashboardActivity) getActivity();
                        if (homeActivity != null) {
                            homeActivity.refreshRotateAd();
                        }
                    }
                }else {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        // The offset and limit are sent as strings, for example pageIndex 2 gives
                        // offset "8" and limit "4".
                        RequestParams param = UrlBuilder.buildPageParams(getActivity(), String.valueOf(pageSize * pageIndex), String.valueOf(pageSize));
                        if (httpClient != null) {
                            // Requests still pending on the previous client for this context are
                            // cancelled before a fresh client is configured and used.
                            httpClient.cancelRequests(getActivity(), true);
                        }
                        httpClient = new AsyncHttpClient();
                        AppUtils.configureClient(getActivity(), httpClient, true);
                        // The direction goes to the callback so it can reverse this particular move.
                        httpClient.get(getActivity(), UrlBuilder.getImagesUrl(getActivity()), param, new ImageListCallback(direction));
                    } else {
                        // Without network no callback will run, so the move is reversed here; for
                        // example, pressing next on page 2 leaves pageIndex at 2.
                        if(direction==1){
                            pageIndex=pageIndex-1;
                        }else if(direction==-1){
                            pageIndex=pageIndex+1;
                        }
                        messageHelper.showAlert(getActivity(), getString(R.string.connection_title),
                                getString(R.string.connection_not_available), false);
                    }
                }
            }
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }
    /**
     * Publishes the list and count on MyApplication, from which restoreImages reads them back. If
     * the application context is not MyApplication, the cast throws and the exception is only
     * logged.
     */
    public void storeImages(Context context,ArrayList<ImageData> imgList,int count){
        try {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.setImageDataList(imgList);
            app.setTotalImageCount(count);
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }
    /**
     * Replaces imageList's contents and totalCount with the values held by MyApplication. A
     * failure is logged and leaves whatever steps already ran.
     */
    public void restoreImages(Context context){
        try {
            MyApplication app = (MyApplication) context.getApplicationContext();
            imageList.clear();
            imageList.addAll(app.getImageDataList());
            totalCount = app.getTotalImageCount();
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }
    /**
     * Handles one page request. The direction is needed because every branch that yields no new
     * entries must put pageIndex back where changePage found it.
     */
    private class ImageListCallback extends AsyncHttpResponseHandler{
        /**
         * This is the direction of the changePage call that sent the request. -2 leaves
         * pageIndex untouched in every undo branch.
         */
        private int direction;
        ImageListCallback(int direction){
            this.direction = direction;
        }
        @Override
        public void onStart() {
            super.onStart();
            setLoading(true);
        }

        @Override
        public void onFinish() {
            // Runs after success or failure. It hides the progress view and refreshes the rotating
            // ad, so the failure branch's own setLoading(false) is repeated here.
            super.onFinish();
            setLoading(false);
            if (getActivity() instanceof DashboardActivity) {
                DashboardActivity homeActivity = (DashboardActivity) getActivity();
                if (homeActivity != null) {
                    homeActivity.refreshRotateAd();
                }
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
            try {
                // undo the page change made before the request
                if(direction==1){
                    pageIndex=pageIndex-1;
                }else if(direction==-1){
                    pageIndex=pageIndex+1;
                }else if(direction==0){
                    pageIndex=0;
                }
                // The throwable's message is read inside the try, after pageIndex has already been
                // restored.
                Logger.log(tag, "error:"+throwable.getMessage());
                setLoading(false);
            }catch(Exception ex){
                Logger.logException(ex);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            try{
                // The body is decoded as UTF-8 and parsed by Gson into a Category, whose
                // statuscode picks one of three branches.
                String message = new String(response,"UTF-8");
                if(message.length()>0){
                    Logger.log(tag, "getImages response:"+message);

                    Type categoryType = new TypeToken<Category>(){}.getType();
                    Gson gson = new Gson();
                    Category category = gson.fromJson(message, categoryType);
                    // statuscode 0 shows the no-service text set in bindViews and reverts the page
                    // move.
                    if(category!=null && category.statuscode==0){
                        if(noMediaText.getVisibility()==View.GONE){
                            noMediaText.setVisibility(View.VISIBLE);
                        }
                        // undo the page change made before the request
                        if(direction==1){
                            pageIndex=pageIndex-1;
                        }else if(direction==-1){
                            pageIndex=pageIndex+1;
                        }else if(direction==0){
                            pageIndex=0;
                        }
                    }
                    else if(category!=null && category.statuscode==1 && category.imageData!=null
                            && !category.imageData.isEmpty()){
                        if(noMediaText.getVisibility()==View.VISIBLE){
                            noMediaText.setVisibility(View.GONE);
                        }
                        // The total is taken from every successful response and saved, so the next
                        // onCreate starts with it.
                        totalCount=Integer.valueOf(category.total_count);
                        AppUtils.saveIntPreference(getActivity(),"TOTAL_COUNT",totalCount);
                        // Entries are appended in response order; for example, a request with
                        // offset 8 fills positions 8 to 11 when the list held 8 entries.
                        for(int i=0;i<category.imageData.size();i++){
                            imageList.add(category.imageData.get(i));
                        }
                        storeImages(getActivity(), imageList, totalCount);
                        // The round trip through MyApplication leaves imageList holding the
                        // application's list before showImages reads it.
                        restoreImages(getActivity());
                        showImages();
                    }else{
                        // Any other status, a null parse, or an empty or null entry list hides the
                        // no-service text, reverts the move and shows the no-images message.
                        if(noMediaText.getVisibility()==View.VISIBLE){
                            noMediaText.setVisibility(View.GONE);
                        }
                        if(direction==1){
                            pageIndex=pageIndex-1;
                        }else if(direction==-1){
                            pageIndex=pageIndex+1;
                        }else if(direction==0){
                            pageIndex=0;
                        }
                        messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                    }
                }else{
                    // An empty body is handled like the no-images case.
                    if(direction==1){
                        pageIndex=pageIndex-1;
                    }else if(direction==-1){
                        pageIndex=pageIndex+1;
                    }else if(direction==0){
                        pageIndex=0;
                    }
                    messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                }
            }catch(Exception ex){
                Logger.logException(ex);
            }
        }
    };
    /**
     * Shows or dismisses the shared ProgressHelper. Dismissing before it was ever created does
     * nothing, and exceptions are logged.
     */
    private void setLoading(boolean loading){
        try{
            if(loading) {
                if (progressView == null) {
                    progressView = new ProgressHelper(getActivity());
                }
                progressView.show();
            } else {
                if(progressView!=null){
                    progressView.dismiss();
                }
            }
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }
    /**
     * Method to display images
     */
    private void showImages(){
        // The first index is pageSize*pageIndex, and each of the four slots is filled only if the
        // list reaches it. For example, 14 entries on page 3 fill image01 and image02 and leave
        // the other two as resetViews left them.
        if(imageList.size()>0) {
            int index = pageSize * pageIndex;
            if(imageList.size()>index){
                final int index1 = index;
                // The tag is set before loading so that both the click listener and
                // onLoadingComplete can read this entry.
                imageView1.setTag(imageList.get(index1));
                imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index1), imageSize), imageView1, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        setProgress1Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        setProgress1Visible(false);
                        // On failure the same URL is requested again through displayImage.
                        imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index1), imageSize), imageView1);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        setProgress1Visible(false);
                        try {
                            // After a successful load, the entry in the tag is saved to
                            // ImageStore, which onCreate reads back on the next start.
                            ImageData data = (ImageData)imageView1.getTag();
                            if(data!=null) {
                                new ImageStore(getActivity()).saveImage(getActivity(), data);
                            }
                        }catch(Exception ex){
                            Logger.logException(ex);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        setProgress1Visible(false);
                    }
                });
            }
            if(imageList.size()>(index+1)) {
                final int index2 = index + 1;
                imageView2.setTag(imageList.get(index2));
                imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index2), imageSize), imageView2, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        setProgress2Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        setProgress2Visible(false);
                        // Same retry as the first slot. The retry passes no listener, so its
                        // progress is not shown and its failure starts no further retry.
                        imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index2), imageSize), imageView2);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        setProgress2Visible(false);
                        try {
                            ImageData data = (ImageData)imageView2.getTag();
                            if(data!=null) {
                                new ImageStore(getActivity()).saveImage(getActivity(), data);
                            }
                        }catch(Exception ex){
                            Logger.logException(ex);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        setProgress2Visible(false);
                    }
                });
            }
            if(imageList.size()>(index+2)) {
                final int index3 = index + 2;
                imageView3.setTag(imageList.get(index3));
                imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index3), imageSize), imageView3, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        setProgress3Visible(true);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        setProgress3Visible(false);
                        // The index is captured as final so that the retry requests the same entry
                        // even if pageIndex has since changed.
                        imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index3), imageSize), imageView3);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        setProgress3Visible(false);
                        try {
                            ImageData data = (ImageData)imageView3.getTag();
                            if(data!=null) {
                                new ImageStore(getActivity()).saveImage(getActivity(), data);
                            }
                        }catch(Exception ex){
                            Logger.logException(ex);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        setProgress3Visible(false);

                    }
                });
            }
            if(imageList.size()>(index+3)) {
                final int index4 = index + 3;
                imageView4.setTag(imageList.get(index4));
                imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index4), imageSize), imageView4, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        setProgress4Visible(true);

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        setProgress4Visible(false);
                        // Fourth slot, position index+3; the listener mirrors the other three.
                        imageLoader.displayImage(UrlBuilder.getImageUrl(getActivity(), imageList.get(index4), imageSize), imageView4);

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        setProgress4Visible(false);
                        try {
                            ImageData data = (ImageData)imageView4.getTag();
                            if(data!=null) {
                                new ImageStore(getActivity()).saveImage(getActivity(), data);
                            }
                        }catch(Exception ex){
                            Logger.logException(ex);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        setProgress4Visible(false);
                    }
                });
            }

        }else{
            // An empty list shows the no-images message and leaves all four slots cleared.
            messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
        }
    }
    /**
     * Clears every slot: a transparent image, a null tag so a click only logs, a cancelled pending
     * load and a hidden bar. Because changePage calls this first, an exception here is logged and
     * the page change still proceeds.
     */
    private void resetViews(){
        try {
            imageView1.invalidate();
            imageView1.setImageResource(R.drawable.transperent_full);
            imageView1.setTag(null);
            imageLoader.cancelDisplayTask(imageView1);
            imageView2.invalidate();
            imageView2.setImageResource(R.drawable.transperent_full);
            imageView2.setTag(null);
            imageLoader.cancelDisplayTask(imageView2);
            imageView3.invalidate();
            imageView3.setImageResource(R.drawable.transperent_full);
            imageView3.setTag(null);
            imageLoader.cancelDisplayTask(imageView3);
            imageView4.invalidate();
            imageView4.setImageResource(R.drawable.transperent_full);
            imageView4.setTag(null);
            imageLoader.cancelDisplayTask(imageView4);
            setProgress1Visible(false);
            setProgress2Visible(false);
            setProgress3Visible(false);
            setProgress4Visible(false);
        }catch(Exception ex){
            Logger.logException(ex);
        }

    }
    /**
     * Each of the four setters toggles one slot's bar between VISIBLE and GONE. These calls are
     * made from the image loader listeners and from resetViews.
     */
    public void setProgress1Visible(boolean visible){
        if(visible){
            progressBar1.setVisibility(View.VISIBLE);
        }else{
            progressBar1.setVisibility(View.GONE);
        }
    }
    public void setProgress2Visible(boolean visible){
        if(visible){
            progressBar2.setVisibility(View.VISIBLE);
        }else{
            progressBar2.setVisibility(View.GONE);
        }
    }
    public void setProgress3Visible(boolean visible){
        if(visible){
            progressBar3.setVisibility(View.VISIBLE);
        }else{
            progressBar3.setVisibility(View.GONE);
        }
    }
    public void setProgress4Visible(boolean visible){
        if(visible){
            progressBar4.setVisibility(View.VISIBLE);
        }else{
            progressBar4.setVisibility(View.GONE);
        }
    }
}
