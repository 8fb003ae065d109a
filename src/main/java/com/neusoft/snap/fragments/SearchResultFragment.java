/*
 * Runs one query against contacts and groups and, from the main search, against official accounts,
 * showing up to three hits per section with a button that opens the full list. onCreateView reads
 * the query and mode from the arguments, builds the views and calls search, which starts all the
 * requests together. Each callback, whether it succeeds or fails, adds one to finishedCount, and a
 * usable answer also adds one to successCount. Each then calls updateEmptyState, which acts only
 * after the expected number of requests has finished. The parsed lists stay in fields so that
 * onClick can pass them to the full-list activities.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.snap.activities.officialAccounts.OfficialAccountSearchActivity;
import com.neusoft.snap.activities.search.SearchChatRecordActivity;
import com.neusoft.snap.activities.search.SearchContactActivity;
import com.neusoft.snap.adapter.ContactSearchAdapter;
import com.neusoft.snap.adapter.OfficialSearchAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.search.group.GroupSearchApi;
import com.neusoft.snap.search.group.GroupSearcher;
import com.neusoft.snap.search.group.SearchGroupActivity;
import com.neusoft.snap.search.group.SearchGroupAdapter;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.utils.NetworkUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.NoScrollListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.OfficialAccountsVO;
import com.neusoft.snap.vo.TalkGroupVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends com.neusoft.nmaf.base.BaseFragment implements View.OnClickListener {

    private View rootView;
    /**
     * 显示搜索结果的列表
     */
    private NoScrollListView accountListView, contactListView;

    /**
     * 公众号和联系人搜索结果的适配器
     */
    private OfficialSearchAdapter officialAccountAdapter;
    private ContactSearchAdapter contactAdapter;

    /**
     * 显示搜索结果为公众号和联系人的标题
     */
    private TextView officialAccountTitle, contactTitle;

    /**
     * 更多公众号和联系人按钮
     */
    private RelativeLayout moreAccountLayout, moreContactLayout;

    /**
     * 搜索字段
     */
    private String searchQuery;
    //搜索无数据时
    private TextView noResultView;
    /**
     * 判断是从外面元素跳过来的
     * 0----主搜索
     * 1.聊天
     */
    private int outerType = 0;
    /**
     * Request callbacks fill these lists, and onClick hands them whole to the full-list
     * activities; the contact and account lists are cleared and refilled, while the group list is
     * replaced.
     */
    private List<OfficialAccountsVO> officialAccounts = new ArrayList<>();
    private List<ContactsInfoVO> contacts = new ArrayList<>();
    /**
     * Passed to the contact and account URL builders; the group search always asks for page 1.
     */
    private int page = 1; //页码
    private View groupLayout;
    private ListView groupListView;
    private View moreGroupLayout;
    private List<TalkGroupVO> groups = new ArrayList<>();
    //查询结束次数
    private int finishedCount = 0;
    //查询成功次数
    private int successCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read before initViews and search, because the account adapter is built
        // with searchQuery and every request sends it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            outerType = bundle.getInt("outer_type");
            searchQuery = bundle.getString("q");
            officialAccounts = new ArrayList<>();
            contacts = new ArrayList<>();
        }
        rootView = inflater.inflate(R.layout.contacts_search, container, false);
        initViews();
        bindClickListeners();
        //调用搜索方法
        search();
        return rootView;
    }

    /**
     * With no network only a toast appears and no request starts, so the counters stay at zero.
     * Chat mode (outerType 1) skips official accounts, so updateEmptyState waits for two requests
     * there instead of three.
     */
    public void search() {
        if (!com.neusoft.snap.utils.NetworkUtils.isNetworkAvailable()) {
            ToastUtils.showToast(context, StringResources.getString(R.string.network_error));
        } else {
            //搜索联系人
            searchContacts();
            //搜索群
            searchGroups();
            if (outerType == 0) {
                //搜索公众号
                searchOfficialAccounts();
            }

        }
    }

    /**
     * 查询联系人
     */
    private void searchContacts() {
        if (NetworkUtils.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // The query goes as parameter q. A response counts as successful only when its code
            // field is the string "0".
            params.put("q", searchQuery);
            ImHelper.getHttpClient().request(ApiUrls.getSearchContactsUrl(page), params, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    try {
                        String code = JsonUtils.getString(response, "code");
                        if ("0".equals(code)) {
                            // The list is cleared before parsing, so a response that fails partway
                            // through leaves only the users read so far.
                            contacts.clear();
                            JSONArray jsonArray = response.getJSONArray("users");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ContactsInfoVO info = new ContactsInfoVO();
                                JSONObject dataObj = (JSONObject) jsonArray.get(i);
                                info.setUserId(dataObj.getString("id"));
                                String userName = dataObj.getString("name");
                                info.setUserName(userName);
                                info.setPos(JsonUtils.getString(dataObj, "position"));
                                info.setDeptInfos(JsonUtils.getString(dataObj, "dept"));
                                info.setSortLetters(ContactHelper.getSortLetter(userName));
                                contacts.add(info);
                            }
                            // The counters rise only after the loop, so a JSONException in the
                            // middle of the loop is counted once, in the catch block, and not as a
                            // success.
                            finishedCount++;
                            successCount++;
                            updateEmptyState(finishedCount, successCount);


                            // Shows at most three contacts. Example: five users put subList(0, 3)
                            // in the adapter and show the more button; two users go in whole with
                            // the button hidden; zero users hide the title and the button.
                            if (contacts.size() == 0) {
                                contactTitle.setVisibility(View.GONE);
                                moreContactLayout.setVisibility(View.GONE);
                            } else if (contacts.size() > 3) {
                                contactTitle.setVisibility(View.VISIBLE);
                                moreContactLayout.setVisibility(View.VISIBLE);
                                contactAdapter.setContacts(contacts.subList(0, 3), searchQuery);
                            } else {
                                contactTitle.setVisibility(View.VISIBLE);
                                moreContactLayout.setVisibility(View.GONE);
                                contactAdapter.setContacts(contacts, searchQuery);
                            }
                        } else {
                            finishedCount++;
                            updateEmptyState(finishedCount, successCount);
                        }
                    } catch (JSONException e) {
                        finishedCount++;
                        updateEmptyState(finishedCount, successCount);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    finishedCount++;
                    updateEmptyState(finishedCount, successCount);
                }
            });
        }
    }

    /**
     * 查询群
     */
    private void searchGroups() {
        //查询群
        if (NetworkUtils.isNetworkAvailable()) {
            GroupSearcher searcher = new GroupSearcher();
            // A null list or a null context counts as finished but not as a success.
            searcher.search(1, searchQuery, new GroupSearchApi.GroupSearchCallback() {

                @Override
                public void onSuccess(List<TalkGroupVO> list) {
                    if (context != null && list != null) {
                        SearchGroupAdapter adapter = new SearchGroupAdapter(context, false);
                        // The field takes the returned list itself, so the more-group button
                        // passes on exactly what the search returned.
                        groups = list;
                        finishedCount++;
                        successCount++;
                        updateEmptyState(finishedCount, successCount);
                        // A new adapter is set for each result; with more than three groups only
                        // the first three show and the more button appears.
                        if (list.size() > 0) {
                            groupLayout.setVisibility(View.VISIBLE);
                            if (groups.size() > 3) {
                                adapter.setGroups(list.subList(0, 3), searchQuery);
                                moreGroupLayout.setVisibility(View.VISIBLE);
                            } else {
                                adapter.setGroups(list, searchQuery);
                                moreGroupLayout.setVisibility(View.GONE);
                            }
                            groupListView.setAdapter(adapter);
                        } else {
                            groupLayout.setVisibility(View.GONE);
                        }
                    } else {
                        finishedCount++;
                        updateEmptyState(finishedCount, successCount);
                    }
                }

                @Override
                public void onFailure(String s) {
                    finishedCount++;
                    updateEmptyState(finishedCount, successCount);
                }
            });
        }
    }


    /**
     * Synchronized on the fragment, so two callbacks cannot run this check at once. It acts only
     * when finishCount is exactly 3 in main mode or 2 in chat mode, and other outerType values do
     * nothing. Example in main mode: contacts return zero users while groups and accounts fail,
     * giving finish 3 and success 1, so every list is empty and the no-result text shows. If all
     * three fail, success is 0, so the text stays hidden and a search-failed toast appears
     * instead.
     */
    private synchronized void updateEmptyState(int finishCount, int successCount) {

        if (outerType == 0) {
            // 更新View显示数据的状态:空、scroll显示
            // 主页面需要三个查询完成后才进行判断
            if (finishCount == 3 && contacts != null && officialAccounts != null && groups != null) {
                if (contacts.isEmpty() && officialAccounts.isEmpty() && groups.isEmpty()) {
                    if (successCount == 0) {
                        noResultView.setVisibility(View.GONE);
                        if (context != null) {
                            ToastUtils.showToast(context, StringResources.getString(R.string.search_failed));
                        }
                    } else {
                        noResultView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any non-empty section hides the no-result text, whatever the other requests
                    // returned.
                    noResultView.setVisibility(View.GONE);

                }
            }
        } else if (outerType == 1) {
            //聊天界面两个查询完成后进行判断
            if (finishCount == 2 && contacts != null && groups != null) {
                if (contacts.isEmpty() && groups.isEmpty()) {
                    if (successCount == 0) {
                        noResultView.setVisibility(View.GONE);
                        if (context != null) {
                            ToastUtils.showToast(context, StringResources.getString(R.string.search_failed));
                        }
                    } else {
                        noResultView.setVisibility(View.VISIBLE);
                    }
                } else {
                    noResultView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * 查询公众号
     */
    private void searchOfficialAccounts() {
        if (NetworkUtils.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("q", searchQuery);
            ImHelper.getHttpClient().request(ApiUrls.getSearchOfficialAccountsUrl(page), params, new JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    // The list is cleared before the try, so a failed response leaves it empty or
                    // only partly filled.
                    officialAccounts.clear();
                    try {
                        String code = JsonUtils.getString(response, "code");
                        if ("0".equals(code)) {
                            // Each of the five fields is read with getString, which throws when a
                            // field is missing, so one incomplete account makes the whole response
                            // count as finished but not as a success.
                            JSONArray jsonArray = response.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                OfficialAccountsVO account = new OfficialAccountsVO();
                                account.setId(obj.getString("id"));
                                account.setType(obj.getString("type"));
                                account.setAvatar(obj.getString("avatar"));
                                account.setIntroduction(obj.getString("introduction"));
                                account.setName(obj.getString("name"));
                                officialAccounts.add(account);
                            }
                            // Unlike contacts, the adapter gets the whole list plus a flag; the
                            // title and more button follow the same rule for zero, up to three,
                            // and more than three.
                            officialAccountAdapter.setData(officialAccounts, true, searchQuery);
                            finishedCount++;
                            successCount++;
                            updateEmptyState(finishedCount, successCount);
                            if (officialAccounts.size() == 0) {
                                officialAccountTitle.setVisibility(View.GONE);
                                moreAccountLayout.setVisibility(View.GONE);
                            } else if (officialAccounts.size() > 3) {
                                officialAccountTitle.setVisibility(View.VISIBLE);
                                moreAccountLayout.setVisibility(View.VISIBLE);
                            } else {
                                officialAccountTitle.setVisibility(View.VISIBLE);
                                moreAccountLayout.setVisibility(View.GONE);
                            }
                        } else {
                            finishedCount++;
                            updateEmptyState(finishedCount, successCount);
                        }
                    } catch (JSONException e) {
                        finishedCount++;
                        updateEmptyState(finishedCount, successCount);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    finishedCount++;
                    updateEmptyState(finishedCount, successCount);
                }
            });
        }
    }

    /**
     * The more-group button is wired in initViews instead; all four buttons route to onClick.
     */
    private void bindClickListeners() {
        moreContactLayout.setOnClickListener(this);
        moreAccountLayout.setOnClickListener(this);
        rootView.findViewById(R.id.moreChatRecord).setOnClickListener(this);
    }

    /**
     * Must run before search, because the request callbacks write to these views and adapters.
     */
    private void initViews() {
        accountListView = (NoScrollListView) rootView.findViewById(R.id.accountListView);
        contactListView = (NoScrollListView) rootView.findViewById(R.id.contactListView);
        officialAccountAdapter = new OfficialSearchAdapter(context, searchQuery);
        accountListView.setAdapter(officialAccountAdapter);
        contactAdapter = new ContactSearchAdapter(context, false);
        contactListView.setAdapter(contactAdapter);
        officialAccountTitle = (TextView) rootView.findViewById(R.id.tvOfficialAccount);
        contactTitle = (TextView) rootView.findViewById(R.id.tvContact);
        moreAccountLayout = (RelativeLayout) rootView.findViewById(R.id.moreOfficialAccount);
        moreContactLayout = (RelativeLayout) rootView.findViewById(R.id.moreContact);
        noResultView = (TextView) rootView.findViewById(R.id.search_no_result);
        groupLayout = rootView.findViewById(R.id.search_group_layout);
        groupListView = (ListView) rootView.findViewById(R.id.im_search_group_listview);
        moreGroupLayout = rootView.findViewById(R.id.im_search_more_group_rl);
        moreGroupLayout.setOnClickListener(this);
    }

    /**
     * 创建搜索结果页实例
     */
    public static SearchResultFragment newInstance(String searchStr, int outerType) {
        // The keys outer_type and q must match the reads in onCreateView.
        SearchResultFragment searchResultFragment = new SearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("outer_type", outerType);
        bundle.putString("q", searchStr);
        searchResultFragment.setArguments(bundle);
        return searchResultFragment;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.im_search_more_group_rl:
                SearchGroupActivity.start(context, searchQuery, groups);
                break;
            case R.id.moreContact:
                Intent intent = new Intent(context, SearchContactActivity.class);
                intent.putExtra("searchStr", searchQuery);
                // contacts is always an ArrayList, so the Serializable cast holds; the activity
                // gets the full list, not only the three shown.
                intent.putExtra("msg_list", (Serializable) contacts);
                context.startActivity(intent);
                break;
            case R.id.moreOfficialAccount:
                OfficialAccountSearchActivity.start(context, officialAccounts, searchQuery);
                break;
            case R.id.moreChatRecord:
                Intent records = new Intent(context, SearchChatRecordActivity.class);
                records.putExtra("searchStr", searchQuery);
                // Chat records are not part of search(); they are read from the local database
                // with the query only when this button is tapped, then converted to message beans.
                records.putExtra("msg_list", (Serializable) MessageUtils2.toMessageBeans(SnapDBManager.getInstance(context).getGroupedLatestMessages(searchQuery)));
                context.startActivity(records);
                break;
            default:
                break;
        }
    }
}
