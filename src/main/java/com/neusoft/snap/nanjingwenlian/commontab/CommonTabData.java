/*
 * Holds the fixed tab content as parallel static arrays: drawable ids for icons, string resource
 * ids for labels, and URL strings to load. CommonTabAdapter picks one icon array, one name array
 * and one URL array per type and reads the same index from each. Within a chosen triplet the order
 * must therefore match, and the name and URL arrays must be at least as long as the icon array.
 * Several arrays are shared between types, and arrays are paired by adapter type rather than by
 * name, so changing one array can affect more than one tab set.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import com.artnchina.njwl.R;

/**
 * Mapping of types to arrays in CommonTabAdapter: 0 uses mainTabIcons, mainTabNames and mainUrls;
 * 1 uses the red arrays; 2 uses worksSignIcons, redNoticeNames and worksStateUrls; 3 uses
 * worksNoticeIcons, worksSignNames and worksSignUrls; 4 uses worksEnterIcons, themeWorkNames and
 * artAwardUrls; 5 uses artAwardIcons, artAwardNames and themeWorkUrls; 6 uses the cultureCitizen
 * arrays. Types 7 and 8 both use themeWorkIcons and worksTabNames, with themeWorkNetUrls or
 * jinlingArtUrls. Current lengths by type are 6, 5, 2, 3, 3, 3, 6, 3 and 3.
 */
public class CommonTabData {

    //首页tab图标
    public static final int[] mainTabIcons = {R.drawable.tab_news_normal, R.drawable.tab_notice_normal,
            R.drawable.main_art_news_normal, R.drawable.tab_art_comment_normal, R.drawable.main_party_build_normal,
            R.drawable.tab_video_normal};

    //红色频道tab
    public static final int[] redTabIcons = {R.drawable.red_resources_normal, R.drawable.work_show_normal,
            R.drawable.qingming_show_normal, R.drawable.martyr_anniversary_normal, R.drawable.red_art_national_state_normal};
    //作品签约展示tab
    public static final int[] worksSignIcons = {R.drawable.works_sign_state, R.drawable.name_list_show_normal};
    //作品签约通知公告tab
    public static final int[] worksNoticeIcons = {R.drawable.works_sign_notice_normal, R.drawable.works_sign_state,
            R.drawable.works_sign_show};
    //作品签约名单，详情tab
    public static final int[] worksEnterIcons = {R.drawable.works_sign_state, R.drawable.name_list_show_normal,
            R.drawable.network_enter_normal};
    /**
     * Used by adapter type 5 together with artAwardNames and themeWorkUrls. The adapter tags
     * indices 1 and 2, so only the icon at index 0 gets the selection tint. Adding an icon here
     * needs a matching name and URL at the same index.
     */
    public static final int[] artAwardIcons = {R.drawable.nanj_works_sign_state, R.drawable.art_award_works,
            R.drawable.art_award_notice};
    //主题特色、金陵特色tab
    public static final int[] themeWorkIcons = {R.drawable.works_sign_state, R.drawable.name_list_show_normal,
            R.drawable.network_enter_normal};
    //文创平台tab icon
    public static final int[] cultureCitizenIcons = {R.drawable.culture_citzen_tutor, R.drawable.culture_citzen_service_menu,
            R.drawable.culture_citzen_experience_dot, R.drawable.culture_citzen_public_class, R.drawable.culture_citzen_special_class,
            R.drawable.culture_citzen_demand_collection};
    // 红色频道
    public static final int[] redTabNames = {R.string.red_art_resources, R.string.red_art_works_show, R.string.red_art_qm_show,
            R.string.red_art_martyr_anniversary, R.string.red_art_national_create_state};
    //作品签约通知公告tab
    public static final int[] redNoticeNames = {R.string.red_art_project_notice,
            R.string.red_art_name_list_show};
    // 作品签约
    public static final int[] worksSignNames = {R.string.works_sign_notice, R.string.works_sign_state, R.string.works_sign_show};
    // 主题特色
    public static final int[] themeWorkNames = {R.string.theme_work_state, R.string.theme_work_name_list,
            R.string.theme_work_network_entry};
    // 艺术大赛tab
    public static final int[] artAwardNames = {R.string.art_award_state, R.string.art_award_nj_art,
            R.string.art_award_jinling_art};
    //首页tab名称
    public static final int[] mainTabNames = {R.string.tab_important_news,
            R.string.tab_notice, R.string.tab_art_news, R.string.tab_art_comments, R.string.tab_art_party_build,
            R.string.tab_video};

    // 文创平台tab name
    public static final int[] cultureCitizenNames = {R.string.culture_citzen_tutor_recommend,
            R.string.culture_citzen_service_menu, R.string.culture_citzen_experence_dot,
            R.string.culture_citzen_public_course, R.string.culture_citzen_special_course,
            R.string.culture_citzen_demand_collection};

    //主题特色tab
    public static final int[] worksTabNames = {R.string.works_sign_state,
            R.string.red_art_name_list_show, R.string.red_art_network_enter};

    //主页的tab的跳转链接
    public static final String[] mainUrls = {"http://news.example/njwlmicro/index/%e9%a6%96%e9%a1%b5%e8%a6%81%e9%97%bb?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e9%a6%96%e9%a1%b5%e9%80%9a%e7%9f%a5%e5%85%ac%e5%91%8a?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%E6%96%87%E8%89%BA%E8%B5%84%E8%AE%AF?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e9%a6%96%e9%a1%b5%e6%96%87%e8%89%ba%e8%af%84%e8%ae%ba?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e6%9c%ba%e5%85%b3%e5%85%9a%e5%bb%ba?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e9%a6%96%e9%a1%b5%e8%a7%86%e9%a2%91?groupId=njwl_microinfo",};

    //红色频道的跳转链接
    public static final String[] redUrls = {"http://news.example/njwlmicro/index/%e5%8d%97%e4%ba%ac%e7%ba%a2%e8%89%b2%e8%b5%84%e6%ba%90?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e4%bd%9c%e5%93%81%e5%b1%95%e7%a4%ba%e7%ba%a2%e8%89%b2?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e6%b8%85%e6%98%8e%e5%b1%95%e7%a4%ba%e5%91%a8?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e7%83%88%e5%a3%ab%e7%ba%aa%e5%bf%b5%e6%97%a5?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e5%85%a8%e5%9b%bd%e7%ba%a2%e8%89%b2%e5%8a%a8%e6%80%81?groupId=njwl_microinfo"};

    //作品签约请求链接
    public static final String[] worksStateUrls = {"http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0311",
            "http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0312"};

    //作品签约详情tab
    public static final String[] worksSignUrls = {"http://news.example/njwlmicro/index/%e4%bd%9c%e5%93%81%e7%ad%be%e7%ba%a6%e5%85%ac%e5%91%8a?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e4%bd%9c%e5%93%81%e7%ad%be%e7%ba%a6%e5%8a%a8%e6%80%81?groupId=njwl_microinfo",
            "http://news.example/njwlmicro/index/%e4%bd%9c%e5%93%81%e7%ad%be%e7%ba%a6%e5%b1%95%e7%a4%ba?groupId=njwl_microinfo"};

    //主题特色请求链接
    public static final String[] artAwardUrls = {"http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0321",
            "http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0322",
            "http://service.example/uniamms-search/wypjAndXmsb/wyczDownload.html"};

    //艺术大赛请求链接
    public static final String[] themeWorkUrls = {"http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=021",
            "http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0221",
            "http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0231"};

    //文创平台请求链接
    public static final String[] cultureCitizenUrls = {"http://service.example/uniamms-search/whhm/dstj/culture.html",
            "http://news.example/co/oapi/forward?appUrl=http%3A%2F%2Fservice.example%2Funiamms-search%2Fwhhm%2Ffwcd%2Flist.html%3Fcode%3D%7BCODE%7D",
            "http://news.example/co/oapi/forward?appUrl=http%3A%2F%2Fservice.example%2Funiamms-search%2Fwhhm%2FexperiencePointList.html%3Fcode%3D%7BCODE%7D",
            "http://news.example/co/oapi/forward?appUrl=http%3A%2F%2Fservice.example%2Funiamms-search%2Fwhhm%2FopenClass%2FopenClassList.html%3Fcode%3D%7BCODE%7D",
            "http://news.example/co/oapi/forward?appUrl=http%3A%2F%2Fservice.example%2Funiamms-search%2Fwhhm%2Fjpkc%2Flist.html%3Fcode%3D%7BCODE%7D",
            "http://news.example/co/oapi/forward?appUrl=http%3A%2F%2Fservice.example%2Funiamms-search%2Fwhhm%2FdemandCollection.html%3Fcode%3D%7BCODE%7D"};

    //主题特色tab请求链接
    public static final String[] themeWorkNetUrls = {"http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0221",
            "http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0222",
            "http://service.example/uniamms-search/wypjAndXmsb/njwxysjDownload.html"};
    //金陵特色tab请求链接
    public static final String[] jinlingArtUrls = {"http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0231",
            "http://service.example/uniamms-search/wypjAndXmsb/list.html?serviceType=0232",
            "http://service.example/uniamms-search/wypjAndXmsb/jlwxjDownload.html"};
}
