/*
 * Lets the user rate each attribute keyword twice, once for themselves and once for the person
 * they look for, and saves both ratings with two text descriptions to a remote database over JDBC.
 * On creation the keyword list is queried once and bound to two list views, and ratings are
 * restored from intent extras when purpose is "modify". The OK handler turns the ratings into two
 * percentage scores and then either updates the existing Lookfors and Attrs rows or inserts new
 * ones, running the attribute statements on a background thread. Cancel, back and the menu send
 * the user to the main or login screen.
 */
package com.sollerex.wema;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;
import app.res.attrs.LookforRecord;
import app.res.attrs.RowListAdapter;
import app.res.attrs.NetworkUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Attr_select extends BaseActivity {
    /**
     * Launch purpose from the intent; "modify" selects the update path and pre-filled ratings, and
     * "register" makes cancel return to the login screen.
     */
    String purpose;
    String objectId;
    WeMa app;
    /**
     * Lookfors row id, set by the OK handler before executeAttrsAndUpdateScores reads it on a
     * background thread.
     */
    int lookForId;
    String userId;
    String username;
    /**
     * Attrs row ids from the intent, matched to list rows by position; only the modify path uses
     * them.
     */
    String[] attrIds;
    /**
     * Launching intent, kept so its extras can be read later and so it can be redirected to
     * MainActivity when leaving.
     */
    Intent intent;
    /**
     * Fills both list views from one keyword query, so the self list and the sought-person list
     * always show the same keywords in the same order. Row positions therefore line up between the
     * two lists, and the save code depends on that.
     */
    private void loadAttributeLists()  throws SQLException {
        List<Map<String, String>> listSelf = new ArrayList<Map<String, String>>();
       List<Map<String, String>> listObjs = new ArrayList<Map<String, String>>();
        //从数据库中加载属性key列表，待用户选择。
       ResultSet resultSet = null;
       // A one-thread executor keeps the query off the UI thread, but the future.get below still
       // blocks this thread until the result arrives.
       ExecutorService executor= Executors.newFixedThreadPool(1);
       Future<ResultSet> future=executor.submit(new QueryTask<LookforRecord, ResultSet>("select attrKeyword from AttrKeywords", LookforRecord.class,null));
       // Shutdown only stops new tasks, so the query already submitted still runs and the worker
       // thread ends afterwards.
       executor.shutdown();
       try {
           // Waits at most 30 seconds; on a timeout or a failed query the toast is shown and
           // resultSet stays null, so the failure toast in the else branch also appears.
           resultSet = future.get(30, TimeUnit.SECONDS);}
       catch(Exception e)
       {
           showToast("没有lookfor记录——"+e.getMessage());
       }

       if(resultSet!=null){
           while (resultSet.next()) {
               Map<String, String> map = new HashMap<>();
               map.put("attrKeyword", resultSet.getString("attrKeyword"));
               listSelf.add(map);
           }
           //遍历另一个属性集
           resultSet.beforeFirst();
           // The second pass relies on the rewind above, which needs a scrollable result set; on a
           // forward-only one beforeFirst throws SQLException to onCreate.
           while (resultSet.next()) {

               Map<String, String> map = new HashMap<>();
               map.put("attrKeyword", resultSet.getString("attrKeyword"));
               listObjs.add(map);
           }
           // The connection is closed only after both passes, because the rows have already been
           // copied into the two map lists.
           resultSet.getStatement().getConnection().close();

           //user all of values of hash map to make a list adapter
           RowListAdapter adapter1 = new RowListAdapter(
                   this,
                   listSelf,
                   R.layout.list_row_attr_select,
                   new String[]{"attrKeyword"},
                   new int[]{R.id.tv_attr_name});
           RowListAdapter adapter2 = new RowListAdapter(
                   this,
                   listObjs,
                   R.layout.list_row_attr_select,
                   new String[]{"attrKeyword"},
                   new int[]{R.id.tv_attr_name});
           ListView listview1 = findViewById(R.id.lv_self_attr_select);
           ListView listview2 = findViewById(R.id.lv_obj_attr_select);
           try {
               listview1.setAdapter(adapter1);
               listview2.setAdapter(adapter2);

           } catch (Exception e) {
               this.showToast(e.toString());
           }
           // Each list is sized to its full content height, so every row is laid out at once and
           // all rows can be read by index.
           fitListViewHeight(listview1);
           fitListViewHeight(listview2);
//返回修改页面后加载上次所选的属性值
           if(purpose.equals("modify")){
               // Saved ratings are applied by row index, so each extra list needs at least as many
               // entries as there are rows, each parseable as a float.
               ArrayList<String> selfAttrVals=intent.getStringArrayListExtra("myAttrs");
               ArrayList<String> objAttrVals=intent.getStringArrayListExtra("myLookforAttrs");
               for(int i=0;i<listview1.getCount();i++){
                   // Each row layout is a LinearLayout with the keyword TextView at child 0 and
                   // the RatingBar at child 1; the save code reads the same positions.
                   RatingBar rb=(RatingBar)((LinearLayout)listview1.getAdapter().getView(i,null,null)).getChildAt(1);
                   rb.setRating(Float.parseFloat(selfAttrVals.get(i)));
               }
               for(int i=0;i<listview2.getCount();i++){
                   RatingBar rb=(RatingBar)((LinearLayout)listview2.getAdapter().getView(i,null,null)).getChildAt(1);
                   rb.setRating(Float.parseFloat(objAttrVals.get(i)));
               }
           }
       }
       else{
           showToast("属性关键词列表获取失败！");
       }
  }
    /**
     * Sets the list height to the sum of all row heights plus the dividers between them. For
     * example, 3 rows of 100 px with a 2 px divider give 300 + 2*2 = 304 px. With zero rows the
     * divider term is -1 times the divider height.
     */
    public void fitListViewHeight(ListView listview) {
    ListAdapter adapter = listview.getAdapter();
    //若无子项，不必提供高度。
    if (adapter == null) {
        return;
    }
    int totalHeight = 0;
    int childViewCount = adapter.getCount();
    for (int i = 0; i < childViewCount; i++) {
        View childItem = adapter.getView(i, null, listview);
        // Measuring with UNSPECIFIED lets each row report its natural height, not a height limited
        // by the list.
        childItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        totalHeight += childItem.getMeasuredHeight();
    }
    ViewGroup.LayoutParams params = listview.getLayoutParams();
    params.height = totalHeight + listview.getDividerHeight()
            * (adapter.getCount() - 1);
    listview.setLayoutParams(params);
}
    //显示短消息。
    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }
    //把文本中的单引号转义，以便拼入sql语句。
    private static String escapeSql(String text) {
        // Doubles each single quote, so O'Neil becomes O''Neil and stays inside one SQL string
        // literal.
        return text.replace("'", "''");
    }
    //把值写成sql字符串常量，空值写成null。
    private static String quoteSql(String text) {
        // Null becomes the bare SQL keyword null; anything else is quoted, for example ab becomes
        // 'ab'.
        return text == null ? "null" : "'" + escapeSql(text) + "'";
    }
    /**
     * 处理单击取消按钮的方法。
     */
    public void btn_attr_select_cancel_OnClick(View view){
        // By default the launching intent is reused, so its extras travel on to MainActivity.
        Intent backIntent=intent;
        //判断purpose，如果是'register'则传回登录界面；否则，传回主界面。
        if(intent.getStringExtra("purpose").equals("register")){
            // Registration goes back to a fresh login intent with no extras.
            backIntent=new Intent();
            backIntent.setClass(Attr_select.this, Login.class);
        }
        else{
            backIntent.setClass(Attr_select.this, MainActivity.class);
            backIntent.putExtra("purpose", "nonRegister");
        }
        startActivity(backIntent);
        finish();
    }

    /**
     * 处理单击确定按钮的方法。
     */
    public void btn_attrs_ok_OnClick(View view) throws SQLException {
        //disable the button quickly
        view.setEnabled(false);
        //check the network
        if(!NetworkUtil.isNetworkAvailable(this)){
            // 显示消息。
            showToast("网络不通，应用不可使用！！");
            // The button is enabled again so the user can retry once the network is back.
            view.setEnabled(true);
            return;
        }

//计算自我描述总分。
        RatingBar rbSelf;
        RatingBar rbObjs;
        EditText etSelfDescription=this.findViewById(R.id.et_self_description);
        EditText etObjDescription=this.findViewById(R.id.et_obj_description);
        ListView lvSelf=this.findViewById(R.id.lv_self_attr_select);
        int selfAttrsCount=lvSelf.getCount();
        Float selfAttrsSumValue=0f;
        // Adds up the star values of every self row; rows are rebuilt through getView and read at
        // child 1.
        for(int i=0;i<selfAttrsCount;i++){
            rbSelf=(RatingBar)((LinearLayout)lvSelf.getAdapter().getView(i,null,null)).getChildAt(1);
            selfAttrsSumValue=selfAttrsSumValue+ rbSelf.getRating();
        }
//rb固有最大值是5.
        Float selfAttrsPercent =selfAttrsSumValue/(selfAttrsCount*5)*100f;
        // Converts to a percentage rounded to two decimals. For example, a sum of 7 over 3 rows
        // gives 7/15*100 = 46.666..., times 100 and rounded is 4667, divided by 100 is 46.67. With
        // zero rows the float division is 0/0, which gives NaN.
        Float selfAttrsFinalScore= (float)Math.round(selfAttrsPercent*100)/100;
//计算被选择描述总分。
        ListView lvObjs=this.findViewById(R.id.lv_obj_attr_select);
        int objAttrsCount=lvObjs.getCount();
        Float objAttrsSumValue=0f;
        for(int i=0;i<objAttrsCount;i++){
            rbObjs=(RatingBar)((LinearLayout)lvObjs.getAdapter().getView(i,null,null)).getChildAt(1);
            objAttrsSumValue= objAttrsSumValue+ rbObjs.getRating();
        }
//rb固有最大值是5.
        Float objAttrsPercent = objAttrsSumValue/(objAttrsCount*5)*100f;
        Float objFinalScore=(float)Math.round(objAttrsPercent*100)/100;
//判断用户正在操作查询还是修改。修改的话之前的记录都更新。
        if(purpose.equals("modify")){
            //更新Lookfors表objDescription和seltDescription。
//先从intent中取出lookforId。然后更新所有的属性值数据库字段。
            lookForId=Integer.parseInt(intent.getStringExtra("lookForID"));
            // Scores are written as plain numbers, and the description texts go through escapeSql
            // because they are placed inside quoted literals.
            String sql="update Lookfors set selfFinalScore="+selfAttrsFinalScore+",objFinalScore="+objFinalScore+", objDescription='"
                    +escapeSql(etObjDescription.getText().toString())+"',selfDescription='"+escapeSql(etSelfDescription.getText().toString())
                    +"' where id="+lookForId;
            String[] objAttrsSql=new String[objAttrsCount];
            // One loop covers both lists using the sought-person row count, so the self list and
            // attrIds must have at least that many entries at the same positions.
            for(int p=0;p<objAttrsCount;p++) {
                LinearLayout rowSelf=(LinearLayout)lvSelf.getAdapter().getView(p,null,null);
                LinearLayout rowObjs=(LinearLayout)lvObjs.getAdapter().getView(p,null,null);
                TextView tv_selfAttr=(TextView)rowSelf.getChildAt(0);
                RatingBar rb_selfAttr=(RatingBar)rowSelf.getChildAt(1);
                RatingBar rb_objAttr=(RatingBar)rowObjs.getChildAt(1);
                objAttrsSql[p]="update Attrs set lookforId="+lookForId+
                        ",attribute='"+escapeSql(tv_selfAttr.getText().toString())+
                        "',objValue="+rb_objAttr.getRating()+
                        ",selfValue="+rb_selfAttr.getRating()+
                        " where id="+quoteSql(attrIds[p]);
            }
            // The updates run on a separate thread while the activity moves on at once; a failure
            // is reported later by a toast from executeStatements.
            new Thread(() -> executeStatements(sql, objAttrsCount, objAttrsSql)).start();
            intent.setClass(Attr_select.this, MainActivity.class);
            intent.putExtra("purpose","nonRegister");//普通模式，非注册。
            startActivity(intent);
            finish();
            view.setEnabled(true);
        }
        else{
            //保存Lookfors表。
            String sql="insert into Lookfors(userId,objDescription,selfDescription) values("
                    +quoteSql(userId)+",'"+escapeSql(etObjDescription.getText().toString())
                    +"','"+escapeSql(etSelfDescription.getText().toString())
                    +"')";
            // The insert runs through QueryTask, and the first column of its first result row is
            // taken as the new Lookfors id.
            ResultSet resultSet=null;
            ExecutorService executor= Executors.newFixedThreadPool(1);
            Future<ResultSet> future=executor.submit(new QueryTask<LookforRecord, ResultSet>(sql, LookforRecord.class,null));
            executor.shutdown();
            try {
                // Blocks the UI thread for up to 30 seconds, because the Attrs rows need the new
                // id before they can be built.
                resultSet=future.get(30, TimeUnit.SECONDS);
            }
            catch(Exception e)
            {
                showToast("没有lookfor记录——"+e.getMessage());
            }
            // With no result or no row, nothing else is written and the button is enabled so the
            // user can submit again.
            if (resultSet != null && resultSet.next()) {
                //取得保存时自动生成的lookfor记录id。
                lookForId=resultSet.getInt(1);
                // The id has been read, so the insert's connection can be closed before the
                // attribute inserts open their own.
                resultSet.getStatement().getConnection().close();
                String[] objAttrsSql=new String[objAttrsCount];
                for(int p=0;p<objAttrsCount;p++) {
                    LinearLayout rowSelf=(LinearLayout)lvSelf.getAdapter().getView(p,null,null);
                    LinearLayout rowObjs=(LinearLayout)lvObjs.getAdapter().getView(p,null,null);
                    TextView tv_selfAttr=(TextView)rowSelf.getChildAt(0);
                    rbSelf=(RatingBar)rowSelf.getChildAt(1);
                    rbObjs=(RatingBar)rowObjs.getChildAt(1);
                    sql = "insert into Attrs(lookforid,attribute, selfValue,objValue) values("
                            +lookForId+",'"+escapeSql(tv_selfAttr.getText().toString())+"',"+rbSelf.getRating()
                            +","+rbObjs.getRating()+")";
                    objAttrsSql[p]=sql;
                }
                //开始执行属性数据库操作，再更新关联lookfors记录的两个分值。
                String sqlFinal=sql;
                // The inserts and the score update run on one background thread, so the scores are
                // written only after every Attrs insert succeeds.
                new Thread(() -> executeAttrsAndUpdateScores(objAttrsCount, objAttrsSql, sqlFinal, objFinalScore, selfAttrsFinalScore)).start();
                intent.setClass(Attr_select.this, MainActivity.class);
                intent.putExtra("purpose","nonRegister");//不变更用户提交任何注册表单。
                startActivity(intent);
                finish();
            } else {
                //提示用户lookfor信息保存失败，提前结束。
                showToast("保存lookfor失败，请重新提交。");
                view.setEnabled(true);
            }
        }
    }
    /**
     * Runs the main statement first and then the first count entries of subSqls, all on one
     * connection. The first failure stops the rest and is shown as a toast on the UI thread.
     */
    private void executeStatements(String sql, int count, String[] subSqls) {
        Connection connection;
        Statement statement;
        try {
            connection = DriverManager.getConnection(

                    WeMa.config.getProperty("url"),
                    WeMa.config.getProperty("user"),
                    WeMa.config.getProperty("password"));
            statement = connection.createStatement();
            statement.execute(sql);
            for(int p=0;p<count;p++) {
                statement.execute(subSqls[p]);
            }
            connection.close();
        } catch (SQLException | android.database.SQLException e) {
            runOnUiThread(() -> showToast("对象属性提交失败！" + e.getMessage()));
        }
    }
    /**
     * Runs the attribute statements and then replaces mainSql with an update of both scores on the
     * Lookfors row given by the lookForId field. That field must be set before this thread starts.
     */
    private void executeAttrsAndUpdateScores(int count, String[] subSqls, String mainSql, Float objFinalScore, Float selfFinalScore) {
        Connection connection;
        Statement statement;
        try {
            connection = DriverManager.getConnection(
                    WeMa.config.getProperty("url"),
                    WeMa.config.getProperty("user"),
                    WeMa.config.getProperty("password"));
            statement = connection.createStatement();
            for(int p=0;p<count;p++) {
                statement.execute(subSqls[p]);
            }
            // 更新lookfors表两个分值。
            mainSql = "update Lookfors set objFinalScore=" + objFinalScore + ", selfFinalScore=" + selfFinalScore + " where id=" + lookForId;
            statement.execute(mainSql);
            connection.close();
        } catch (SQLException | android.database.SQLException e) {
            runOnUiThread(() -> showToast("属性提交失败！" + e.getMessage()));
        }
    }
    //上下文菜单项选择事件
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        showToast("上下文项目被选择了");
        return super.onContextItemSelected(item);
    }


    //在菜单第一次显示前调用，在每次menu显示前调用。可做昵称显示处理。
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The login menu item doubles as the user's name display.
        MenuItem usernameItem=menu.findItem(R.id.action_QQLogin);
//得到了登录用户名，则改变菜单项目标题。
        String nickName=intent.getStringExtra("name");
        if(!TextUtils.isEmpty(nickName)){
            usernameItem.setTitle(nickName);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * 处理菜单动作。
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    // 为菜单项目添加点击处理事件。
    @Override
    //管理菜单项目单击事件的方法。
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_QQLogin:
                //清空登录账号信息到SharedPreferences，退出登录。
                SharedPreferences.Editor editor = getSharedPreferences("wema_sp",MODE_PRIVATE).edit();
                // Removes the stored login fields from the private "wema_sp" preferences; apply
                // writes them in the background.
                editor.remove("username");
                editor.remove("name");
                editor.remove("pwd");
                editor.apply();
                //将人员id重置。
                userId="";
                // This local intent hides the intent field, so the launching intent is not changed
                // on logout.
                Intent intent = new Intent();
                intent.setClass(Attr_select.this, Login.class);
                startActivity(intent);
                finish();
                break;
            // Opens the login screen but, unlike logout, does not finish this activity or clear
            // the stored credentials.
            case R.id.action_unsubscribe:
                Intent intent2 = new Intent();
                intent2.setClass(Attr_select.this, Login.class);
                startActivity(intent2);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Order matters here: intent, purpose and the content view must be set before
     * loadAttributeLists, which reads purpose and intent and looks up the list views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        //标题导航开启。
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
        userId = intent.getStringExtra("myId");
        username = intent.getStringExtra("username");
        app = (WeMa) this.getApplication();
        attrIds=intent.getStringArrayExtra("attrsIds");
	        /*
	         * 设定活动窗口
	         */
        setContentView(R.layout.activity_attr_select);
        /*
	         * 根据用户操作的目的进行不同操作。purpose是从上一个activity通过按钮传来的
	         * 值。
	         */
        purpose = intent.getStringExtra("purpose");
        objectId = intent.getStringExtra("objectID");
	       /*
	        * 如果是修改说明，获得lookfor原始数据，显示在相应成员控件上。
	        */
        String selfDescription = intent.getStringExtra("selfDescription");

        // The description fields are filled only when the extras exist, as they do when an
        // existing record is being changed.
        if (selfDescription != null) {
            ((EditText) this.findViewById(R.id.et_self_description)).setText(selfDescription);
        }
        String objDescription = intent.getStringExtra("objDescription");
        if (objDescription != null) {
            ((EditText) this.findViewById(R.id.et_obj_description)).setText(objDescription);
        }
        //加载属性列表到左右两个ListView。
        try {
            // A SQLException from the query or the rewind ends up here and is shown as a toast.
            loadAttributeLists();

        } catch (SQLException e) {
            showToast("数据绑定异常！——" + e.getMessage());
        }

    }
    /*
     * 处理Menu，加载用户名
     */
    // 加载菜单文件。
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the first back press (repeat count 0) runs the cancel navigation, which ignores its
     * view argument, so null is passed. The event is still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0){
            this.btn_attr_select_cancel_OnClick(null);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }




}
