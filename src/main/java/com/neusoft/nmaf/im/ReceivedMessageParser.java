/*
 * Turns a received text frame into an ImMessage. parseFrame trims the frame, splits it at an
 * escaped blank line into a header block and a body, and sends each header line and then the body
 * through applyHeader. applyHeader stores the known headers on the message. For the data key it
 * builds a ReceivedMessageBodyBean from a JSON array (one bean per element, kept in datas), from a
 * JSON object, or from the raw text. populateBody copies known JSON keys into the body bean, puts
 * the nested message fields into a ReceivedMessageBaseBean, and attaches that bean last. The
 * methods all work on one ImMessage instance, which is changed in place and passed back.
 */
package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.beans.ImMessage;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageDeptBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageMsgJsonBean;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.vo.CardVO;
import com.neusoft.snap.vo.OfficialAccountsMsgVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息转换类
 */
public class ReceivedMessageParser {
	/**
	 * 格式化消息
	 */
	public static ImMessage parseFrame(String receivedFrame) {
		ImMessage imMessage = new ImMessage();
		// Drops the first 3 and last 8 characters, so a frame shorter than 11 characters throws
		// StringIndexOutOfBoundsException. The regex matches the literal text backslash-n
		// backslash-n, not real newline characters. Only the part before the first such pair and
		// the part right after it are used; anything after a second pair is ignored.
		String[] fullFrame = receivedFrame.substring(3, receivedFrame.length() - 8).split("\\\\n\\\\n");
		// Headers are separated by the literal text backslash-n. An empty header block still gives
		// one empty line, which sets an empty command below.
		String[] headers = fullFrame[0].split("\\\\n");
		String content = "";
		// The body is unescaped in two passes: first backslash-quote becomes a quote, then a
		// doubled backslash becomes a single one. For example, the text {\"a\":1} becomes {"a":1}.
		if (fullFrame.length > 1)
			content = fullFrame[1].replaceAll("\\\\\\\"", "\"").replaceAll("\\\\\\\\", "\\\\");
		//解析first section
		for (String header : headers) {
			// A line counts as a header only if it has a colon and no brace. The value is the text
			// after the first colon, and may itself contain colons or be empty.
			if (header.indexOf(":") >= 0 && header.indexOf("{") < 0) {
				// The value is not trimmed, so "destination: /a" stores " /a". Keys are matched
				// case-sensitively in applyHeader.
				String[] keyValue = header.split(":", 2);
				imMessage = applyHeader(imMessage, keyValue[0], keyValue[1]);
			} else {
				// A line with no colon, or one with a brace, overwrites the command. If several
				// such lines appear, the last one wins.
				imMessage = applyHeader(imMessage, "command", header);
			}
		}

		//解析body
		if (null != content && !content.trim().isEmpty()) {
			// content starts as an empty string, so it is never null here, and a blank body leaves
			// the message without a new body. A header line keyed data also reaches the body
			// branch of applyHeader; a real body after it replaces that result.
			imMessage = applyHeader(imMessage, "data", content);
		}

		return imMessage;
	}

	/**
	 * 消息转换
	 */
	private static ImMessage applyHeader(ImMessage imMessage, String k, String v) {

		// Keys must match exactly, including case. Unknown keys are ignored and the message comes
		// back unchanged.
		if (k.equals("data")) {
			ReceivedMessageBaseBean messageBean = new ReceivedMessageBaseBean();
			ReceivedMessageBodyBean bodyBean = new ReceivedMessageBodyBean();
			List<ReceivedMessageBodyBean> bodyBeanList = new ArrayList<ReceivedMessageBodyBean>();
			/**判断body是JSONArray还是JSONObject*/
			if (v.startsWith("[")) {
				try {
					JSONArray array = new JSONArray(v);
					for (int i = 0; i < array.length(); i++) {
						ReceivedMessageBodyBean body = new ReceivedMessageBodyBean();
						// Each array element gets its own ReceivedMessageBaseBean. An element that
						// is not a JSON object throws JSONException, which is caught below.
						body = populateBody(body, new ReceivedMessageBaseBean(), array.getJSONObject(i));
						bodyBeanList.add(body);
					}
					bodyBean.setDatas(bodyBeanList);
				} catch (JSONException e) {
					e.printStackTrace();
					// When the array fails, the message keeps whatever body it had before, unlike
					// the object branch.
					return imMessage;
				}
			} else if (v.startsWith("{")) {
				try {
					// If populateBody throws, bodyBean still points to the instance it was
					// filling. The body set below then holds the fields read before the failure
					// but no message bean, because setMessage is populateBody's last step.
					bodyBean = populateBody(bodyBean, messageBean, new JSONObject(v));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Text that is neither an array nor an object is kept unparsed.
					bodyBean.setStrMsg(v);
				} catch (Exception ex) {
				}
			}

			// The body is set even when parsing of an object body failed.
			imMessage.setBody(bodyBean);
		} else if (k.equals("content-length")) {
			imMessage.setContentLength(v);
		} else if (k.equals("command")) {
			imMessage.setCommand(v);
		} else if (k.equals("content-type")) {
			imMessage.setContentType(v);
		} else if (k.equals("destination")) {
			imMessage.setDestination(v);
		} else if (k.equals("message-id")) {
			imMessage.setMessageId(v);
		} else if (k.equals("subscription")) {
			imMessage.setSubscription(v);
		}
		// Returns the same instance it was given, so callers may ignore the result.
		return imMessage;
	}

	//设置message的值
	public static ReceivedMessageBodyBean populateBody(ReceivedMessageBodyBean bodyBean,ReceivedMessageBaseBean messageBean,JSONObject obj) throws JSONException {
		// These are the defaults stored when topTime or topFlag is present but JSON null.
		long topTime=0;
		int topFlag=0;

		// has() is also true for a key whose value is JSON null. Only keys checked with isNull get
		// a default (sender, senderName, chatTime, online, newMsgCtr, state and others); the rest
		// go straight to the typed getter.
		if (obj.has("companyCount")) {
			bodyBean.setCompanyCount(obj.getInt("companyCount"));
		}
		if (obj.has("onlineCount")) {
			bodyBean.setOnlineCount(obj.getInt("onlineCount"));
		}
		if (obj.has("unreadCount")) {
			bodyBean.setUnreadCount(obj.getInt("unreadCount"));
		}
		if (obj.has("unreadGroupCount")) {
			bodyBean.setUnreadGroupCount(obj.getInt("unreadGroupCount"));
		}
		/**设置消息发送方*/
		if (obj.has("sender")) {
			bodyBean.setSender(obj.getString("sender"));
		}
		/**设置消息接收方*/
		if (obj.has("recipient")) {
			bodyBean.setRecipient(obj.getString("recipient"));
		}
		/**设置消息接收方名称*/
		if (obj.has("recipientName")) {
			bodyBean.setRecipientName(obj.getString("recipientName"));
		}
		/**设置sender，为null时设为空串*/
		if (obj.has("sender")) {
			// This later assignment is the one kept, and it turns a JSON null sender into an empty
			// string.
			bodyBean.setSender(obj.isNull("sender") ? "" : obj.getString("sender"));
		}
		/**设置发送者名称*/
		if (obj.has("senderName")) {
			bodyBean.setSenderName(obj.isNull("senderName") ? "" : obj.getString("senderName"));
		}
		if (obj.has("time")) {
			bodyBean.setTime(obj.getLong("time"));
		}
		/**设置chatTime*/
		if (obj.has("chatTime")) {
			bodyBean.setChatTime(obj.isNull("chatTime") ? 0: obj.getLong("chatTime"));
		}
		/**设置Security flag*/
		if (obj.has("securityFlag")) {
			bodyBean.setSecurityFlag(obj.getBoolean("securityFlag"));
		}
		/**设置消息@人的userId*/
		if (obj.has("referUserIdList")) {
			// The value is taken as text whatever its JSON type. Only non-blank text is split, at
			// commas.
			String referUserIdStr = obj.get("referUserIdList").toString();
			if (StringUtils.isNotBlank(referUserIdStr)) {
				bodyBean.setReferUserIdList(StringUtils.splitNonBlank(referUserIdStr, ","));
			}
		}

		if (obj.has("message")) {
			// The message is read as a string. Only text starting with "{" is parsed as JSON;
			// anything else, including JSON with leading whitespace, is stored whole as msg.
			String messageStr = obj.getString("message");
			if(messageStr.startsWith("{")){
				JSONObject messageObj = new JSONObject(messageStr);
				//设置msg
				if(messageObj.has("msg")){
					messageBean.setMsg(messageObj.getString("msg"));
				}
				if(messageObj.has("url")){
					messageBean.setUrl(messageObj.getString("url"));
				}
				if(messageObj.has("tokenType")){
					messageBean.setTokenType(messageObj.getString("tokenType"));
				}
				if(messageObj.has("redirectUrl")){
					messageBean.setRedirectUrl(messageObj.getString("redirectUrl"));
				}
				if(messageObj.has("fun")){
					messageBean.setFun(messageObj.getString("fun"));
				}
				if(messageObj.has("funname")){
					messageBean.setFunname(messageObj.getString("funname"));
				}
				if(messageObj.has("appid")){
					messageBean.setAppid(messageObj.getString("appid"));
				}
				if(messageObj.has("friendId")){
					messageBean.setFriendId(messageObj.getString("friendId"));
				}
				if(messageObj.has("type")){
					messageBean.setType(messageObj.getString("type"));
				}
				if(messageObj.has("subType")){
					messageBean.setSubType(messageObj.getString("subType"));
				}
				if(messageObj.has("title")){
					messageBean.setTitle(messageObj.getString("title"));
				}
				if(messageObj.has("avatar")){
					messageBean.setAvatar(messageObj.getString("avatar"));
				}
				//设置File
				if(messageObj.has("file")){
					// file, msgJson and publicAccountMsg are read as strings and then parsed
					// again. They must therefore arrive as JSON text nested inside a string value.
					JSONObject fileObj = new JSONObject(messageObj.getString("file"));
					ReceivedMessageFileBean fmfb = new ReceivedMessageFileBean();
					if(fileObj.has("id")){
						fmfb.setId(fileObj.getString("id"));
					}
					if(fileObj.has("uid")){
						fmfb.setuId(fileObj.getString("uid"));
					}
					if(fileObj.has("name")){
						fmfb.setName(fileObj.getString("name"));
					}
					if(fileObj.has("size")){
						fmfb.setSize(fileObj.getLong("size"));
					}
					if(fileObj.has("ext")){
						fmfb.setExt(fileObj.getString("ext"));
					}
					if(fileObj.has("from")){
						fmfb.setFrom(fileObj.getString("from"));
					}
					if(fileObj.has("second")){
						fmfb.setSecond(fileObj.getDouble("second"));
					}
					if(fileObj.has("imageWidth")){
						fmfb.setImageWidth(fileObj.getInt("imageWidth"));
					}
					if(fileObj.has("imageHeight")){
						fmfb.setImageHeight(fileObj.getInt("imageHeight"));
					}
					if(fileObj.has("mthumbnailWidth")){
						fmfb.setMthumbnailWidth(fileObj.getInt("mthumbnailWidth"));
					}
					if(fileObj.has("mthumbnailHeight")){
						fmfb.setMthumbnailHeight(fileObj.getInt("mthumbnailHeight"));
					}
					if(fileObj.has("pathId")){
						fmfb.setPathId(fileObj.getString("pathId"));
					}
					if(fileObj.has("shareId")){
						fmfb.setshareId(fileObj.getString("shareId"));
					}
					if(fileObj.has("owner")){
						fmfb.setOwner(fileObj.getString("owner"));
					}
					if(fileObj.has("ownerName")){
						fmfb.setOwnerName(fileObj.getString("ownerName"));
					}
					if(fileObj.has("location")){
						fmfb.setLocation(fileObj.getString("location"));
					}
					if(fileObj.has("contact")){
						// The contact text is converted to a CardVO through JsonUtils instead of
						// being read field by field.
						fmfb.setContact(JsonUtils.fromJson(fileObj.getString("contact"), CardVO.class));
					}
					if(fileObj.has("videoImage")){
						fmfb.setVideoImage(fileObj.getString("videoImage"));
					}
					if(fileObj.has("info")){
						fmfb.setInfo(fileObj.getString("info"));
					}
					if(fileObj.has("haveOriginal")){
						fmfb.setHaveOriginal(fileObj.getInt("haveOriginal"));
					}
					if(fileObj.has("originalWidth")){
						fmfb.setOriginalWidth(fileObj.getLong("originalWidth"));
					}
					if(fileObj.has("originalHight")){
						fmfb.setOriginalHight(fileObj.getLong("originalHight"));
					}
					if(fileObj.has("content")){
						fmfb.setContent(fileObj.getString("content"));
					}
					messageBean.setFmfb(fmfb);
				}
				if(messageObj.has("id")){
					messageBean.setId(messageObj.getString("id"));
				}
				if(messageObj.has("msgJson")){
					JSONObject msgJsonJO = new JSONObject(messageObj.getString("msgJson"));
					ReceivedMessageMsgJsonBean msgJsonBean = new ReceivedMessageMsgJsonBean();
					if(msgJsonJO.has("content")){
						msgJsonBean.content=msgJsonJO.getString("content");
					}
					if(msgJsonJO.has("referUsers")){
						msgJsonBean.referUsers=msgJsonJO.getString("referUsers");
					}
					if(msgJsonJO.has("createTime")){
						msgJsonBean.createTime=msgJsonJO.getLong("createTime");
					}
					if(msgJsonJO.has("meetingId")){
						msgJsonBean.meetingId=msgJsonJO.getString("meetingId");
					}
					if(msgJsonJO.has("meetingName")){
						msgJsonBean.meetingName=msgJsonJO.getString("meetingName");
					}
					if(msgJsonJO.has("meetingSwitch")){
						msgJsonBean.meetingSwitch=msgJsonJO.getString("meetingSwitch");
					}
					if(msgJsonJO.has("memberNames")){
						msgJsonBean.memberNames=msgJsonJO.getString("memberNames");
					}
					if(msgJsonJO.has("members")){
						msgJsonBean.members=msgJsonJO.getString("members");
					}
					if(msgJsonJO.has("modifyTime")){
						msgJsonBean.modifyTime=msgJsonJO.getLong("modifyTime");
					}
					if(msgJsonJO.has("operation")){
						msgJsonBean.operation=msgJsonJO.getString("operation");
					}
					if(msgJsonJO.has("place")){
						msgJsonBean.place=msgJsonJO.getString("place");
					}
					if(msgJsonJO.has("teamId")){
						msgJsonBean.teamId=msgJsonJO.getString("teamId");
					}
					if(msgJsonJO.has("theme")){
						msgJsonBean.theme=msgJsonJO.getString("theme");
					}
					if(msgJsonJO.has("time")){
						msgJsonBean.time=msgJsonJO.getLong("time");
					}
					if(msgJsonJO.has("userId")){
						msgJsonBean.userId=msgJsonJO.getString("userId");
					}
					if(msgJsonJO.has("userName")){
						msgJsonBean.userName=msgJsonJO.getString("userName");
					}
					if(msgJsonJO.has("chatroomMsg")){
						msgJsonBean.chatroomMsg=msgJsonJO.getString("chatroomMsg");
					}
					if(msgJsonJO.has("title")){
						msgJsonBean.title=msgJsonJO.getString("title");
					}
					if(msgJsonJO.has("description")){
						msgJsonBean.description=msgJsonJO.getString("description");
					}
					if(msgJsonJO.has("avatar")){
						msgJsonBean.avatar=msgJsonJO.getString("avatar");
					}
					messageBean.setMsgJson(msgJsonBean);
				}
				if(messageObj.has("publicAccountMsg")){
					List<OfficialAccountsMsgVO> officialAcountsBeanList = new ArrayList<OfficialAccountsMsgVO>();
					// Each element of the article array must be a JSON object, or getJSONObject
					// throws and populateBody stops.
					JSONArray publicAccountmsgArray =new JSONArray(messageObj.getString("publicAccountMsg"));
					for(int i=0;i<publicAccountmsgArray.length();i++){
						OfficialAccountsMsgVO bean = new OfficialAccountsMsgVO();
						JSONObject publicAccountmsgObj = publicAccountmsgArray.getJSONObject(i);
						if(publicAccountmsgObj.has("articleId")){
							bean.setArticleId(publicAccountmsgObj.getString("articleId"));
						}
						if(publicAccountmsgObj.has("brief")){
							bean.setBrief(publicAccountmsgObj.getString("brief"));
						}
						if(publicAccountmsgObj.has("avatar")){
							bean.setAvatar(publicAccountmsgObj.getString("avatar"));
						}
						if(publicAccountmsgObj.has("title")){
							bean.setTitle(publicAccountmsgObj.getString("title"));
						}
						if(publicAccountmsgObj.has("time")){
							bean.setTime(publicAccountmsgObj.getLong("time"));
						}
						if(publicAccountmsgObj.has("url")){
							bean.setUrl(publicAccountmsgObj.getString("url"));
						}
						// type, sender and senderName come from the outer obj, not from the
						// article. Every article in the list therefore gets the same type, account
						// id and account name.
						if (obj.has("type")) {
							bean.setType(obj.isNull("type") ? "" : obj.getString("type"));
						}
						if (obj.has("sender")) {
							bean.setPubAccountId(obj.isNull("sender") ? "" : obj.getString("sender"));
						}
						if (obj.has("senderName")) {
							bean.setPubAccountName(obj.isNull("senderName") ? "" : obj.getString("senderName"));
						}
						officialAcountsBeanList.add(bean);
					}
					messageBean.setOfficialAcountsBeanList(officialAcountsBeanList);
				}
			}else{
				messageBean.setMsg(messageStr);
			}
		}
		if (obj.has("depts")) {
			// depts is also JSON array text inside a string.
			JSONArray jsonArray_depts = new JSONArray(obj.getString("depts"));
			for (int i = 0; i < jsonArray_depts.length(); i++) {
				ReceivedMessageDeptBean deptBean = new ReceivedMessageDeptBean();
				JSONObject dobj = jsonArray_depts.getJSONObject(i);

				if (dobj.has("allCount")) {
					deptBean.setAllCount(dobj.getInt("allCount"));
				}

				if (dobj.has("onlineCount")) {
					deptBean.setOnlineCount(dobj.getInt("onlineCount"));
				}

				if (dobj.has("name")) {
					deptBean.setName(dobj.getString("name"));
				}

				if (dobj.has("changed")) {
					deptBean.setChanged(dobj.getBoolean("changed"));
				}

				if (dobj.has("id")) {
					deptBean.setId(dobj.getString("id"));
				}

				// Departments are added through getDepts(), so the body bean must return a
				// modifiable list, and the entries are appended to whatever it already holds.
				bodyBean.getDepts().add(deptBean);
			}
		}

		//获取userIdList
		if(obj.has("userIdList")){
			JSONArray jsonArray = new JSONArray(obj.getString("userIdList"));
			for(int i=0;i<jsonArray.length();i++){
				// Each element must be a JSON string. Any other element throws ClassCastException,
				// which is not a JSONException, so it escapes applyHeader's catch blocks and
				// leaves parseFrame.
				String userId = (String) jsonArray.get(i);
				bodyBean.getUserIdList().add(userId);
			}
		}
		/**设置会议标识*/
		if (obj.has("conferenceId")) {
			// conferenceId is stored through setTeleconfrenceId.
			bodyBean.setTeleconfrenceId(obj.getString("conferenceId"));
		}
		/**会议类型*/
		if (obj.has("conferenceType")) {
			bodyBean.setConferenceType(obj.getString("conferenceType"));
		}

		/**设置id*/
		if (obj.has("id")) {
			bodyBean.setId(obj.getString("id"));
		}
		/**设置类型*/
		if (obj.has("type")) {
			bodyBean.setType(obj.isNull("type") ? "" : obj.getString("type"));
		}
		/**设置value*/
		if (obj.has("value")) {
			bodyBean.setValue(obj.isNull("value") ? "" : obj.getString("value"));
		}
		//设置name
		if (obj.has("name")) {
			bodyBean.setName(obj.getString("name"));
		}
		//设置是否在线
		if (obj.has("online")) {
			// A JSON null online becomes -1, which keeps it apart from an explicit 0.
			bodyBean.setOnline(obj.isNull("online") ? -1 : obj.getInt("online"));

		}
		if (obj.has("newMsgCtr")) {
			bodyBean.setNewMsgCtr(obj.isNull("newMsgCtr") ? 0 : obj.getInt("newMsgCtr"));
		}
		if (obj.has("avatar")) {
			bodyBean.setAvatar(obj.getString("avatar"));

		}
		if (obj.has("dept")) {
			bodyBean.setDept(obj.isNull("dept") ? "" : obj.getString("dept"));
		}
		if (obj.has("count")) {
			bodyBean.setCount(obj.getInt("count"));
		}
		if (obj.has("creatorId")) {
			bodyBean.setCreatorId(obj.isNull("creatorId") ? "" : obj.getString("creatorId"));
		}
		if (obj.has("userId")) {
			bodyBean.setUserId(obj.isNull("userId") ? "" : obj.getString("userId"));
		}

		if (obj.has("data")) {
			// data is nested JSON text. Its discussion-group values are replaced by the top-level
			// keys below when those exist too: data {"discussionGroupId":"g1"} together with a
			// top-level "discussionGroupId":"g2" ends as g2.
			JSONObject deptObj = new JSONObject(obj.getString("data"));
			if (deptObj.has("discussionGroupId")) {
				bodyBean.setDiscussionGroupId(deptObj.getString("discussionGroupId"));
			}
			if (deptObj.has("discussionGroupName")) {
				bodyBean.setDiscussionGroupName(deptObj.getString("discussionGroupName"));
			}
		}

		if (obj.has("discussionGroupId")) {
			bodyBean.setDiscussionGroupId(obj.isNull("discussionGroupId") ? "" : obj.getString("discussionGroupId"));
		}
		if (obj.has("discussionGroupName")) {
			bodyBean.setDiscussionGroupName(obj.isNull("discussionGroupName") ? "" : obj.getString("discussionGroupName"));
		}
		if (obj.has("code")) {
			bodyBean.setCode(obj.isNull("code") ? "" : obj.getString("code"));
		}
		if (obj.has("msg")) {
			bodyBean.setMsg(obj.isNull("msg") ? "" : obj.getString("msg"));
		}
		if (obj.has("senderAvatar")) {
			bodyBean.setSenderAvatar(obj.isNull("senderAvatar") ? "" : obj.getString("senderAvatar"));
		}
		if (obj.has("contactId")) {
			bodyBean.setContactId(obj.isNull("contactId") ? "" : obj.getString("contactId"));
		}
		if(obj.has("state")){
			// A JSON null state is stored as "close".
			bodyBean.setState(obj.isNull("state")?"close":obj.getString("state"));
		}
		if(obj.has("topTime")){
			bodyBean.setTopTime(obj.isNull("topTime")?topTime:obj.getLong("topTime"));
		}
		if(obj.has("topFlag")){
			bodyBean.setTopFlag(obj.isNull("topFlag")?topFlag:obj.getInt("topFlag"));
		}

		// The message bean is attached last and always, even when obj has no message key, in which
		// case this method set none of its fields. Any exception earlier leaves the body without
		// it.
		bodyBean.setMessage(messageBean);
		return bodyBean;
	}

}
