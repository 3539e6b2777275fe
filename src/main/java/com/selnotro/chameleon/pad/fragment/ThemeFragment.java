/*
 * Shows a list of themes the user can download and apply. When the view is created, the fragment
 * loads stored FileState rows through DaoS and fetches a JSON theme list over HTTP in
 * LoadListTask. getTheme turns each server entry into a FileState appended to fs, and
 * lvButtonAdapter draws that list. The row's download button starts DownLoadService, and the
 * fragment hears of progress through "updateUI" broadcasts. MessageReceiver hands each broadcast
 * to a new thread, which posts it to MyHandler, and MyHandler updates the ProgressBar and TextView
 * kept per URL in the maps getView fills. Install unzips the theme or picks the default, marks
 * that row state 2 and broadcasts "change.skin" with the stylesheet path.
 */
package com.selnotro.chameleon.pad.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.csair.beijingcube.R;
import com.selnotro.chameleon.Application;
import com.selnotro.chameleon.URL;
import com.selnotro.chameleon.activity.FacadeActivity;
import com.selnotro.chameleon.activity.PhoneFacadeActivity;
import com.selnotro.chameleon.downTheme.Config;
import com.selnotro.chameleon.downTheme.DaoS;
import com.selnotro.chameleon.downTheme.DownLoadService;
import com.selnotro.chameleon.downTheme.FileState;
import com.selnotro.chameleon.downTheme.HistoryInfo;
import com.selnotro.chameleon.downTheme.ZipExtractorTask;
import com.selnotro.chameleon.event.EventBus;
import com.selnotro.chameleon.phone.entity.ThemeListBean;
import com.selnotro.chameleon.push.mina.library.util.PropertiesUtil;
import com.selnotro.chameleon.util.ChangeTheme;
import com.selnotro.chameleon.util.Preferences;
import com.selnotro.chameleon.util.imageTool.CubeAsyncImage;
import com.squareup.otto.ThreadEnforcer;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back button in the title bar picks its behaviour from the host activity's class, so this
 * fragment can sit in FacadeActivity, in PhoneFacadeActivity or in any other activity.
 */
public class ThemeFragment extends Fragment {
    
    private Button titlebar_left;
    
    private Button titlebar_right;
    
    private TextView titlebar_content;
    
    List<HistoryInfo> aList;
    
    ListView lv;
    
    DaoS ds;
    
    private MessageReceiver mMessageReceiver;
    
    private MyHandler myHandler;
    
    /**
     * Holds the beans parsed from the latest server reply. It is cleared before each parse and is
     * only read by getTheme, which copies its entries into fs.
     */
    List<ThemeListBean> themeList = new ArrayList<ThemeListBean>();
    
    CubeAsyncImage asyncImageL;
    
 // ProgressBar集合集合
    private Map<String, ProgressBar> ProgressBars = new HashMap<String, ProgressBar>();
    
    /**
     * Maps each download URL to the size label of the row last bound for it. updateProgress writes
     * text such as "1.50MB/3.00MB" here, and unlike ProgressBars its entries are never removed.
     */
    private Map<String, TextView> TextViews = new HashMap<String, TextView>();
    
    /**
     * Starts as DaoS's stored rows and then receives the server rows. The same list object is
     * handed to the adapter, so a change to a row through fs or through mList shows in both.
     */
    List<FileState> fs;
    
    lvButtonAdapter la;

    /**
     * Root view kept so that changeTheme can run ChangeTheme on the whole layout again after a
     * theme is applied.
     */
    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.theme, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView=view;
        // initValue looks up the title bar and the list inside this view, so it can run only once
        // the layout exists.
        initValue(view);
    }
    /**
     * Soft references to bitmaps that loadImage returned at once inside getView. onDestroyView
     * recycles the ones still alive.
     */
    private List<SoftReference<Bitmap>> list = new ArrayList<SoftReference<Bitmap>>();
    /**
     * 初始化数据
     */

    private void initValue(View view) {
        
        titlebar_left = (Button)view.findViewById(R.id.title_barleft);
        titlebar_left.setOnClickListener(clickListener);
        
        titlebar_right = (Button)view.findViewById(R.id.title_barright);
        // The right title button is hidden because this screen gives it no action.
        titlebar_right.setVisibility(View.GONE);
       
        titlebar_content = (TextView)view.findViewById(R.id.title_barcontent);
        titlebar_content.setText("主题");
        
        // execute runs onPreExecute at once, so the dialog shows now. onPostExecute runs on the
        // main thread later, after this method has assigned la and fs, which it needs.
        loadThemeList();
        asyncImageL = new CubeAsyncImage(getActivity());
        
        // 改变图片
        new ChangeTheme().change(view);
        //拿到handler对象
        myHandler = new MyHandler();
      //注册监听广播
        registerMessageReceiver();
        //下载历史信息列表
        aList = new ArrayList<HistoryInfo>();
        //listview实现button
        lv = (ListView)view.findViewById(R.id.download_listView);
        // Rows already known on the device come first in fs; server rows are appended after them
        // in getTheme.
        ds = new DaoS(getActivity());
        fs = ds.getFileState();
        // The adapter keeps a reference to fs itself, not a copy, which is why later fs.add calls
        // show after refreshData.
        la = new lvButtonAdapter(getActivity(), fs);
        lv.setAdapter(la);
        // Row clicks do nothing; each row's download and install buttons carry their own listeners
        // set in getView.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
        	
        });
    }
    
  //注册消息监听
    public void registerMessageReceiver() {
        // The receiver is registered on the host activity and removed again in onDestroyView, so
        // each view lifetime registers exactly one.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority only changes delivery order for ordered broadcasts; it does not filter
        // anything.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("updateUI");
        getActivity().registerReceiver(mMessageReceiver, filter);
    }
    
    //获取主题列表
    public void getTheme(){
      // LoadListTask.onPostExecute calls this once it has refilled themeList.
      if(themeList!=null){
        // Builds one row per bean. For example, a bean named "blue" gives the title "blue.zip", an
        // image URL of URL.THEME_ICON plus its icon and a download URL of URL.THEME_URL plus its
        // local value.
        Iterator<ThemeListBean> iter = themeList.iterator();
        while (iter.hasNext()) {
            ThemeListBean key = iter.next();
            FileState ff=new FileState();
            ff.setTitle(key.getName()+".zip");
            ff.setImgUrl(URL.THEME_ICON+key.getIcon());
            ff.setUrl(URL.THEME_URL+key.getLocal());
            // getSize must be a decimal integer string. Anything else, including null, makes
            // Integer.valueOf throw NumberFormatException out of onPostExecute.
            ff.setFileSize(Integer.valueOf(key.getSize()));
            // fs is the same list object the adapter holds; the caller refreshes the adapter.
            fs.add(ff);
        }
      }
    }
    
    /**
     * 解压缩
     */
    public void doZipExtractorWork(String in , final int position) {
        // The zip is unpacked into SDPATH + "theme/data". changeTheme builds the main.css path for
        // theme type 1 from this same folder.
        String paths = Config.NetworkConstant.SDPATH + "theme"+"/"+"data";
        ZipExtractorTask task = new ZipExtractorTask(in, paths, getActivity(), true) {
                @Override
                protected void doPostExecute(String result) {
                    Toast.makeText(getActivity(), "解压完成...", Toast.LENGTH_SHORT).show();
                    System.out.println("change................");
                    changeTheme(position,1);
                  
                }

                @Override
                public void doHttpFail(Exception e) {
                    super.doHttpFail(e);

                    // On failure the row state is not touched, so the install button stays visible
                    // and the user can try again.
                    Toast.makeText(getActivity(), "解压失败...", Toast.LENGTH_SHORT).show();
                }

            };

           task.execute();
    }
    
    //换主题
    private void changeTheme(int position,int themetype){
        //改变 下载按钮
        System.out.println("jinru changetheme................");
        // The chosen row becomes state 2, which hides both of its buttons, and any other row in
        // state 2 goes back to 0, so only the chosen row is left in state 2.
        for (int i = 0; i < fs.size(); i++) {
            FileState fss = fs.get(i);
            if (i == position) {
                fss.setState(2);
            } else {
                if (fss.getState() == 2) {
                    fss.setState(0);
                }
            }
            // This runs on every pass of the loop; each call hands over the same fs list and asks
            // the list to redraw.
            la.refreshData(fs);
        }
        // The same themetype value is passed as both of the first two arguments.
        Preferences.saveThemeId(themetype, themetype, Application.sharePref);
        // 改变图片
        new ChangeTheme().change(mView);
        Intent i = new Intent("change.skin");
        // For example, themetype 1 gives SDPATH + "theme/data/main.css", and any other value gives
        // the relative path "../impctheme/default/default.css".
        String themeurl = themetype==1?(Config.NetworkConstant.SDPATH + "theme"+"/"+"data")+"/main.css":"../impctheme/default/default.css";
        i.putExtra("themeurl", themeurl);
        i.putExtra("themetype", String.valueOf(themetype));
        // themetype goes out as a String, so receivers have to read it with getStringExtra.
        getActivity().sendBroadcast(i); 
        
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //解除广播监听, onViewCreated registers it again
        getActivity().unregisterReceiver(mMessageReceiver);
        //解除eventbus
        EventBus.getEventBus("EVENTBUS_MODULE_CHANGED",ThreadEnforcer.MAIN).unregister(this);
        // Only bitmaps that are still reachable and not yet recycled are recycled. Their
        // references are then dropped, while cleared or already recycled references stay in the
        // list.
        List<SoftReference<Bitmap>> recycled = new ArrayList<SoftReference<Bitmap>>();
        for(SoftReference<Bitmap> srf : list){
            if(srf!=null&&srf.get()!=null&&!srf.get().isRecycled()){
                srf.get().recycle();
                recycled.add(srf);
            }
        }
        list.removeAll(recycled);
    }
    
    /***
     * 创建进度对话框
     * */
    private ProgressDialog loadingDialog;
    
    /**
     * A new non-cancelable spinner is created on each call and replaces the field; LoadListTask
     * shows it in onPreExecute and closes it in onPostExecute.
     */
    private void showProgressDialog() {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle("主题");
        loadingDialog.setMessage("正在加载，请稍后...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }
    /***
     * 取消进度对话框
     * */
    private void cancleDialog() {
        // The checks let this run safely when no dialog was ever created or it is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    private void loadThemeList() {
        // The list URL is built from the activity, so this must run while the fragment is
        // attached.
        String downloadUrl = URL.getThemeListUrl(getActivity());
        new LoadListTask(downloadUrl).execute();
    }
    
    /**
     *  加载 主题列表
     */
    class LoadListTask extends AsyncTask<Void, Void, String> {
        
        private String url;
        
        public LoadListTask(String url) {
            this.url = url;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog closes before the result is checked, so it also closes when the request
            // failed and result is null.
            cancleDialog();
            // doInBackground returns null for any non-200 status or I/O error, and in that case
            // the list is left as it was.
            if (result != null) {
                Log.i("log", "onPostExecute()--->>>" + result);
                try {
                // The reply is expected to look like
                // {"modules":[{"name":...,"icon":...,"local":...,"size":...}, ...]}; a missing
                // "modules" array throws and is caught below.
                JSONObject jsonObject = new JSONObject(result);
                JSONArray array = jsonObject.getJSONArray("modules");
                
                //清空themeList
                themeList.clear(); 
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    ThemeListBean bean = new ThemeListBean();
                    // get throws JSONException when an entry lacks one of its four fields. The
                    // catch below then ends the whole loop, and no server row is added.
                    Log.d("log",object.get("name").toString());
                    bean.setName(object.getString("name"));
                    bean.setIcon(object.getString("icon"));
                    bean.setLocal(object.getString("local"));
                    bean.setSize(object.getString("size"));
                    themeList.add(bean);
                }
                //获取主题列表
                getTheme();
                // getTheme has appended to fs, the same list the adapter holds, so this call makes
                // the list redraw with the new rows.
                la.refreshData(fs);
                } catch (JSONException e) {
                    // Any parse error stops processing the rest of the array. Rows added to
                    // themeList before the error are not copied into fs, because getTheme is never
                    // reached.
                    e.printStackTrace();
                }
            }
        }
        @Override
        protected String doInBackground(Void... params) {
            // Each task makes its own client, and the finally block shuts its connections down on
            // every path, including the early return of the body.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse response;
                response = client.execute(request);
                // Only status 200 returns the body; every other status falls through to return
                // null.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String s = EntityUtils.toString(response.getEntity());
                    Log.i("log", "doInBackground()--->>" + s);
                    return s;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    
    
  //广播接收 更新下载状态的
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only "updateUI", so this check guards against other actions
            // being delivered directly.
            if ("updateUI".equals(intent.getAction())) {
                String url = intent.getStringExtra("url");
                //completeSize
                int comsize = intent.getIntExtra("completeSize", -1);
                //fileSize
                int filesize = intent.getIntExtra("fileSize", -1);
                // Each broadcast gets its own short thread, whose only job is to post a message.
                // The UI work then runs in MyHandler, which was built on the main thread in
                // initValue and so uses the main looper.
                new Thread(new UpdateRunnable(url, comsize, filesize, myHandler)).start();
            }
        }
    }
    
    /**
     * 异步实现button加进度条
     */
   class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // UpdateRunnable sends only what 1, carrying the URL in obj and the sizes in arg1 and
            // arg2.
            case 1:
                int comsize = msg.arg1;
                int filesize = msg.arg2;
                String url = msg.obj.toString();
                updateProgress(url, comsize, filesize);
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
        private void updateProgress(String url, int comsize, int filesize) {
            // Either lookup is null when no row has been bound for this URL yet, and the null
            // checks below then skip that widget.
            ProgressBar psb = ProgressBars.get(url);
            TextView tv = TextViews.get(url);
            // Example: comsize 1,572,864 and filesize 3,145,728 give 0.5, so the progress is 50
            // and the label reads "1.50MB/3.00MB". A filesize of 0 gives Infinity or NaN, which
            // the int cast turns into Integer.MAX_VALUE or 0.
            float num = (float) comsize / filesize;
            int result = (int)(num * 100);
            // Integer division by 1024 runs first, so any remainder under 1 KB is dropped before
            // the division by 1024.0.
            double d = filesize / 1024/1024.0;
            double cd = comsize / 1024/1024.0;
            String SFM = String.format("%.2f",d);
            String SCM = String.format("%.2f",cd);
            if (tv != null) {
                tv.setText(SCM+"MB/"+SFM+"MB");
            }
            if (psb != null) {
                psb.setVisibility(View.VISIBLE);
                psb.setProgress(result);
            }
            // On completion the bar is hidden and removed from the map, and the final sizes are
            // written into every row with a matching URL. A row still in state 1 then reaches the
            // result==100 branch of getView when it redraws.
            if (comsize == filesize) {
                //显示安装
                if (psb != null) {
                    psb.setVisibility(View.GONE);
                }
                ProgressBars.remove(url);
                for (int i = 0; i < fs.size(); i++) {
                    FileState ft = fs.get(i);
                    if (ft.getUrl().equals(url)) {
                        ft.setFileSize(filesize);
                        ft.setCompleteSize(comsize);
                        la.changeProgress(i, ft);
                    }
                }
            }
        }
        
    }

    class UpdateRunnable implements Runnable {
        String url;
        MyHandler handler;
        int comsize = 0;
        int filesize;

        public UpdateRunnable(String url, int comsize, int filesize,
                MyHandler handler) {
            this.url = url;
            this.handler = handler;
            this.comsize = comsize;
            this.filesize = filesize;
        }

        @Override
        public void run() {
            // obtainMessage sets this handler as the target, so sendToTarget delivers the message
            // to MyHandler.handleMessage.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = url;
            // obj can carry any object to the message's receiver
            msg.arg1 = comsize;
            msg.arg2 = filesize;
            msg.sendToTarget();
        }
    }
    
    /**
     * Draws each FileState row and maps its state to which controls are shown: state 1 shows
     * download with progress, state 0 shows install, state 2 hides both buttons, and state 3 shows
     * download only.
     */
    class lvButtonAdapter extends BaseAdapter {

        private Context mActivity;

        private List<FileState> mList;

        public lvButtonAdapter(Context c, List<FileState> appList) {
            mList = appList;
            mActivity = c;
        }

        /**
         * Callers pass fs, which is already the list held here, so the call mostly serves to
         * trigger notifyDataSetChanged.
         */
        public void refreshData(List<FileState> nb) {
            mList = nb;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 改变 进度
         */
        public void changeProgress(int position, FileState ft) {
            // The position must be a valid index into mList, or set throws
            // IndexOutOfBoundsException.
            mList.set(position, ft);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

           

            // A new row is inflated only when no recycled view is offered; otherwise the widgets
            // come from the ViewHolder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(
                        R.layout.theme_item, null);

               

                viewHolder = new ViewHolder();

                viewHolder.iv = (ImageView) convertView
                        .findViewById(R.id.theme_item_iv);
                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.download_pro);

                viewHolder.btninstall = (Button) convertView
                        .findViewById(R.id.theme_item_install);
                viewHolder.btndown = (Button) convertView
                        .findViewById(R.id.theme_item_down);
                viewHolder.textTitle = (TextView) convertView
                        .findViewById(R.id.theme_item_names);
                viewHolder.filesize = (TextView) convertView
                        .findViewById(R.id.theme_item_size);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            FileState fileState = mList.get(position);
            
            // The maps are updated on every bind. When ListView reuses a view, its widgets may
            // stay mapped under the URL of the row it showed before, as well as under the new URL.
            ProgressBars.put(fileState.getUrl(), viewHolder.progressBar);
            TextViews.put(fileState.getUrl(), viewHolder.filesize);
            String title = fileState.getTitle();
            viewHolder.textTitle.setText(title);
            
          //网络获取图标数据 If换成了SD卡上的图标
          if(fileState.getImgUrl().equals("local")){
              System.out.println("local........image");
              viewHolder.iv.setBackgroundResource(R.drawable.navigation_bar);
          }else{
            final ViewHolder holder = viewHolder;
            // loadImage returns a bitmap at once when it has one; otherwise the callback sets the
            // image later on the holder captured here, or the default drawable if loading gave
            // null.
            Bitmap bitmap = asyncImageL.loadImage(fileState.getImgUrl(), new CubeAsyncImage.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap imageBitmap,
                        String imageUrl) {
                    if(imageBitmap != null)
                        holder.iv.setImageBitmap(imageBitmap);
                    else
                        holder.iv.setImageResource(R.drawable.defauit);
                }
            });
            if (bitmap != null) {
                list.add(new SoftReference<Bitmap>(bitmap));
                viewHolder.iv.setImageBitmap(bitmap);
            }
          }
           
            // Listeners are rebuilt on each bind so that their stored position matches the row
            // this view now shows.
            viewHolder.btndown
                    .setOnClickListener(new MyClickListener1(position,
                            "com.csair.beijingcube", viewHolder.btndown));
            viewHolder.btninstall
                    .setOnClickListener(new MyClickListener2(position));

            if (fileState.getState() == 1) {
                viewHolder.btndown.setVisibility(View.VISIBLE);
                viewHolder.btninstall.setVisibility(View.GONE);
                viewHolder.btndown.setText("下载..");
                viewHolder.progressBar.setVisibility(View.GONE);
            } else if (fileState.getState() == 0) {
                viewHolder.btndown.setVisibility(View.GONE);
                viewHolder.btninstall.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
            } else if (fileState.getState() == 2){
                viewHolder.btndown.setVisibility(View.GONE);
                viewHolder.btninstall.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
            } else if (fileState.getState() == 3){
                //暂停状态
                viewHolder.btndown.setVisibility(View.VISIBLE);
                viewHolder.btninstall.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
            }

            if (fileState.getState() == 1) {
                int completeSize = fileState.getCompleteSize();
                int fileSize = fileState.getFileSize();
                // Same arithmetic as updateProgress, except that the file size is divided by 1024
                // as an int before the double step: 3,145,728 bytes gives 3072, then "3.00".
                float num = (float) completeSize / fileSize;
                int result = (int) (num * 100);
                
                double db = (fileState.getFileSize() /1024);
                int cz = fileState.getCompleteSize();
                double d = db/1024.0;
                double cd = cz/1024/1024.0;
                String SFM = String.format("%.2f",d);
                String SCM = String.format("%.2f",cd);
                // On reaching 100 the row switches to install, is stored as state 0 and is added
                // to the download history. aList grows with each completion, and the whole list is
                // passed to saveHisInfos.
                if(result==100 ){
                	Toast.makeText(mActivity, title+"下载完成", Toast.LENGTH_SHORT).show();
                    //显示安装
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.btndown.setVisibility(View.GONE);
                    viewHolder.btninstall.setVisibility(View.VISIBLE);
                    viewHolder.filesize.setText(SFM+"MB");
                    fileState.setState(0);
                    mList.set(position, fileState);
                    
                    //保存历史信息
                    String imgUrl = mList.get(position).getImgUrl();
                    String title1 = mList.get(position).getTitle();
                    HistoryInfo his = new HistoryInfo();
                    his.setImgUrl(imgUrl);
                    his.setTitle(title1);
                    aList.add(his);
                    DaoS dao = new DaoS(mActivity);
                    dao.saveHisInfos(aList, mActivity);
                }else{
                    viewHolder.filesize.setText(SCM+"MB/"+SFM+"MB");
                }
                // At 100 the bar was already hidden above, so progress is only set below 100.
                if(result<100){
                viewHolder.progressBar.setProgress(result);
                }
            } 
            else if (fileState.getState() == 0) {
                // State 0 shows only the full size, for example "3.00MB" for 3,145,728 bytes.
                double db = (fileState.getFileSize() /1024);
                double d = db/1024.0;
                String SFM = String.format("%.2f",d);
                viewHolder.filesize.setText(SFM+"MB");
            }else if (fileState.getState() == 3){
            }

            return convertView;
        }

        public class ViewHolder {

            private ImageView iv;

            private ProgressBar progressBar;

            private Button btninstall;

            private Button btndown;

            private TextView textTitle;
            
            private TextView filesize;
        }

        public class MyClickListener1 implements View.OnClickListener {

            private int position;

            private String dirName;

            private Button pause;

            public MyClickListener1(int position, String dirName, Button pause) {
                this.position = position;
                this.dirName = dirName;
                this.pause = pause;
            }

            @Override
            public void onClick(View v) {
                // Only the row object changes here and no redraw is requested, so the row shows
                // its progress view the next time it is bound.
                mList.get(position).setState(1);
                pause.setText("下载....");

                Intent service = new Intent();
                service.setClass(mActivity, DownLoadService.class);
                service.putExtra("flag", "startDownload");
                service.putExtra("fileUrl", mList.get(position).getUrl());
                service.putExtra("imgUrl", mList.get(position).getImgUrl());
                // The folder name "theme" is the same one MyClickListener2 uses to build the
                // install path SDPATH + "theme/" + title.
                service.putExtra("dirName", "theme");
                service.putExtra("title", mList.get(position).getTitle());
                // The title, which ends in ".zip", is sent as fileSubUrl. MyClickListener2
                // builds the install path from the same title.
                service.putExtra("fileSubUrl", mList.get(position).getTitle());
                
                mActivity.startService(service);
            }
        }

        public class MyClickListener2 implements View.OnClickListener {

            private int position;

            public MyClickListener2(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {

                System.out.println("安装");
                
              // The "local" row applies the default stylesheet (type 0) without extracting
              // anything; any other row unzips SDPATH/theme/<title> and then applies type 1.
              if(mList.get(position).getImgUrl().equals("local")){
                  changeTheme(position, 0);
              }else{
                String path = Config.NetworkConstant.SDPATH+"theme"+"/"+mList.get(position).getTitle();
                doZipExtractorWork(path, position);
              }
            }
            
        }
    }
    
    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_barleft:
                if(getActivity() instanceof FacadeActivity){
                    ((FacadeActivity)getActivity()).popRight();
                    // Reads the "settings" key from the cube1 raw properties, defaulting to an
                    // empty string, and sends it as the "value" extra naming the fragment to show.
                    final String tag = PropertiesUtil.readProperties(getActivity(), R.raw.cube1).getString("settings", "");
                    
                    Intent i = new Intent();
                    // For either facade activity the current page is popped, and then the same
                    // activity class is started again with direction 2 and type "fragment".
                    i.putExtra("direction", 2);
                    i.putExtra("type", "fragment");
                    i.putExtra("value", tag);
                    i.setClass(getActivity(), FacadeActivity.class);
                    startActivity(i);
                }else if(getActivity() instanceof PhoneFacadeActivity){
                  ((PhoneFacadeActivity)getActivity()).popRight();
                  final String tag = PropertiesUtil.readProperties(getActivity(), R.raw.cube1).getString("settings", "");
                  
                  Intent i = new Intent();
                  i.putExtra("direction", 2);
                  i.putExtra("type", "fragment");
                  i.putExtra("value", tag);
                  i.setClass(getActivity(), PhoneFacadeActivity.class);
                  startActivity(i);
                }else{
                // Any other host activity is simply finished.
                getActivity().finish();
                }
                break;
    
            default:
                break;
            }
        }
        
    };
    
}
