package com.valleno.core.activity;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.valleno.core.Iinterface.HomeInterface;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.base.BaseHandler;
import com.valleno.core.bean.UsersBean;
import com.valleno.core.fragment.VideoFragment;
import com.valleno.core.utils.ConstUtil;
import com.valleno.core.utils.DateUtils;
import com.valleno.core.utils.JsonUtils;
import com.valleno.core.utils.LogUtil;
import com.valleno.core.utils.LogUtils;
import com.valleno.core.utils.SocketUtils;
import com.valleno.core.utils.ToolUtil;
import com.valleno.core.utils.Utils;
import com.valleno.core.utils.common.SP;
import com.valleno.core.view.dialog.VideoMoreDialog;
import com.valleno.sdk.conference.ConferenceClient;
import com.valleno.sdk.conference.Participant;
import com.valleno.sdk.conference.RemoteStream;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements
		View.OnClickListener, ConferenceClient.ConferenceClientObserver,
		VideoFragment.VideoFragmentListener, VideoMoreDialog.OnListCkListener {
	private String limitMixedStream;
	public RemoteStream sipStream;

	public boolean EVENT_ERROR = false;
	public boolean OWT_ERROR = false;
	private LinearLayout fragment_container;
	public JSONArray pullStreamsList = new JSONArray();
	public JSONObject jsonRoom = new JSONObject();
	public JSONObject jsonUser;
	public String httpsServer = "";
	public String _id;// 会议室唯一ID
	public String roomNavMode;
	VideoFragment videoFragment;
	public HashMap<String, String> attributes = new HashMap<>();
	public List<RemoteStream> remoteStreamsList = new ArrayList<>();
	public List<UsersBean> usersBeanList = new ArrayList<>();
	public List<UsersBean> mListUser = new ArrayList<>();

	public static JSONArray groupList;

	Gson gson = new Gson(); // 新建Gson对象
	Handler groupHandler = new Handler();
	private Runnable groupRunnable = null; // 分组定时器
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Socket socket;
	private HomeInterface homeInterface;

	public void joinRoom() {
		OWT_ERROR = false;
		// Socket setup runs on the single-thread executor, so repeated joinRoom calls (after
		// joinGroup or backHost) are handled one at a time and in order.
		executor.execute(() -> {
			try {
				socket = SocketUtils.getSocket(socket, httpsServer);
				if (socket == null) {
					ToolUtil.show(HomeActivity.this, "socket连接错误");
					return;
				}
				// The first connect sends "join" at once. Once a disconnect or "error" event has
				// set EVENT_ERROR, each later connect waits 3 seconds before sending "join" again.
				socket.on(Socket.EVENT_CONNECT, args1 -> {
					try {
						// The current publish settings are written into jsonUser as "1"/"0" before
						// every join, so the server always sees the latest local choice.
						String publishVideo = SP.getPublishVideo() ? "1" : "0";
						String publishAudio = SP.getPublishAudio() ? "1" : "0";
						jsonUser.put("publishVideo", publishVideo);
						jsonUser.put("publishAudio", publishAudio);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LogUtils.i("tc99===============EVENT_CONNECT   成功");
					if (!EVENT_ERROR){
						socket.emit("join", jsonRoom, jsonUser);
						return;
					}
					LogUtil.writeLog("====EVENT_CONNECT===  " + args1);
					new Thread(() -> {
						try {
							LogUtils.i("tc99===============EVENT_CONNECT   3秒后开始重连");
							Thread.sleep(3000);
							socket.emit("join", jsonRoom, jsonUser);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}).start();
				}).on(Socket.EVENT_CONNECT_ERROR, args1 -> {
					LogUtils.i("tc99===============EVENT_CONNECT_ERROR   " + args1[0]);
				}).on("onInit", args -> {
					try {
						JSONObject object = new JSONObject(args[0].toString());
						JSONObject _room = object.optJSONObject("room");
						String uploadType = _room.optString("uploadType"); // 获取后缀
						if (!"".equals(uploadType) && _room.optString("uploadType") != null) {
							uploadType = Utils.getSuffixs(uploadType);
							_room.put("uploadType", uploadType);
						}
						// The server's room fields are merged into the existing jsonRoom, so
						// fields set locally (for example by joinGroup) are kept unless the server
						// sends them again.
						jsonRoom = JsonUtils.resJsonObject(jsonRoom, _room);
						SP.saveJsonRoom(jsonRoom.toString());
						isLeftVis();
						SP.saveRoomId(jsonRoom.optString("id"));
						SP.saveWbAdmin(jsonRoom.optString("wbAdmin"));

						// SIP mode and group polling force layout 0 and skip the gID and
						// limitMixedStream handling below.
						if ("1".equals(SP.getSip())) {
							SP.saveLayout(0);
						} else if ("1".equals(jsonRoom.optString("pollingFlag"))) { // 分组轮询
							SP.saveLayout(0);
						} else {

							if (!"".equals(jsonRoom.optString("gID"))) {
								SP.saveGID(jsonRoom.optString("gID")); // 存储分组id
							} else {
								SP.saveGID("");
							}
							limitMixedStream = jsonRoom.optString("limitMixedStream");
							if (ConstUtil.isAio() || ConstUtil.isReverse() || "1".equals(jsonRoom.optString("onlyMixedStream"))) {
								SP.saveLayout(0);
							} else {
								// videosLayout is mapped to a stored layout as 6→5, 8→6 and 10→7.
								// Any other value above 7 (for example 9) becomes 0, and values up
								// to 7 are stored as given. A missing key ends up as 0.
								if (_room.optInt("videosLayout", 4) == 6) {
									SP.saveLayout(5);
								} else if (_room.optInt("videosLayout", 4) == 8) {
									SP.saveLayout(6);
								} else if (_room.optInt("videosLayout", 4) == 10) {
									SP.saveLayout(7);
								} else if (_room.optInt("videosLayout", 0) > 7) {
									SP.saveLayout(0);
								} else {
									SP.saveLayout(_room.optInt("videosLayout", 0));
								}

							}
							// The "train" navigation mode is checked last, so layout 2 overrides
							// whatever the room asked for.
							if ("train".equals(roomNavMode)){ // 导航
								SP.saveLayout(2);
							}
						}

						if (object.optJSONArray("pullStreams") != null) {
							pullStreamsList = object.optJSONArray("pullStreams");
						}
						if (object.optJSONArray("groupList") != null) {
							groupList = object.optJSONArray("groupList");
							SP.saveGroupingFlag(true);
							// checkJoinGroup may call joinGroup, which leaves this room and
							// schedules a rejoin, before the timer starts.
							checkJoinGroup(); // 判断是否是被邀请的参与人  加入分组，再去启动分组计时器
							startGroupTime(); // 启动分组计时器
						} else {
							groupList = null; // 重置分组列表
							SP.saveGroupingFlag(false);
							stopGroupTime(); // 停止计时器
						}
						setMicImage();
						showVideos();  //显示视频层

						/* **********************************************************************
						 * 初始化各种状态：
						 * ********************************************************************** */
						initHost(_room);
						setLimitOnMic();

						limitAllVideo();


						initUser(object);
						initRoomName(jsonRoom);
						SP.saveHostId(_room.optString("hostID")); //主房间的hostid
						// 初始化时，如果是管理员就请求麦序列表
						if (jsonUser.optString("userType").equals("isServer")) {
							if (!"1".equals(jsonRoom.optString("limitOnMic"))) {
								setCheckQueueTime();
							}
						}
						// serverTime
						String strTime = ConstUtil.trimNull(object.optString("serverTime")); // 服务器时间
						// An empty serverTime stores an empty time difference instead of computing
						// one.
						if ("".equals(strTime)) {
							SP.saveDifferTime(""); //缓存同步服务器时间差 String
						} else {
							SP.saveDifferTime(DateUtils.getDifferSecond(DateUtils.getTimeSecond(), strTime)); //缓存同步服务器时间差 String
						}
						_id = object.optString("_id");  //缓存
						// Joining the conference comes last, after the layout, host, user and time
						// state above have been stored.
						connConference();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}).on("onLeave", args -> {
					LogUtils.i("tc99=========  onLeave  " + args[0]);
					// When users are hidden and this user is not a room admin, join and leave
					// events are ignored, so the user list is not updated.
					if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
						return;
					}
					if (videoFragment == null) {
						return;
					}
					try {
						JSONObject object = new JSONObject(args[0].toString());
						JSONObject _user = object.optJSONObject("user");
						UsersBean usersBean = gson.fromJson(_user.toString(), UsersBean.class);  // 开始解析对象
						if (mListUser != null && mListUser.size() > 0) {
							for (int i = 0; i < mListUser.size(); i++) {
								if (mListUser.get(i) != null) {
									if (("" + mListUser.get(i).getId()).equals(usersBean.getId())) {
										mListUser.remove(i); //删除离开的用户
									}
								}
							}
						}
						videoFragment.onLeave(usersBean);
						initNumBer(-1); //减 （-1）
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}).on("onJoin", args -> {
					LogUtils.i("tc99=============== onJoin  " + args[0]);
					if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
						return;
					}
					if (videoFragment == null) {
						return;
					}
					try {
						JSONObject object = new JSONObject(args[0].toString());
						JSONObject _user = object.optJSONObject("user");
						UsersBean usersBean = gson.fromJson(_user.toString(), UsersBean.class);  // 开始解析对象
						// Users of the admin type are never added to the visible user lists.
						if (ConstUtil.isAdmin.equals(usersBean.getUserType())){
							return;
						}
						object.optJSONArray("users");
						mListUser.add(usersBean);
						usersBeanList.add(usersBean);
						// Duplicate removal walks j downward from the end, so the earliest entry
						// with a given id is kept and later copies are dropped. Ids are compared
						// as strings.
						for (int i = 0; i < mListUser.size() - 1; i++) {
							for (int j = mListUser.size() - 1; j > i; j--) {
								if (mListUser.get(j) != null && mListUser.get(i) != null) {
									if (("" + mListUser.get(j).getId()).equals(mListUser.get(i).getId())) {
										mListUser.remove(j);//删除重复Item
									}
								}
							}
						}
						for (int i = 0; i < usersBeanList.size() - 1; i++) {
							for (int j = usersBeanList.size() - 1; j > i; j--) {
								if (usersBeanList.get(j) != null && usersBeanList.get(i) != null) {
									if (("" + usersBeanList.get(j).getId()).equals(usersBeanList.get(i).getId())) {
										usersBeanList.remove(j);//删除重复Item
									}
								}
							}
						}
						videoFragment.addSomeone();
						videoFragment.onJoin(mListUser);
                        initNumBer(mListUser.size());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}).on("onSendCmd", new Emitter.Listener() {  // 接收cmd命令
					@Override
					public void call(Object... args) {
						JSONObject object = null;
						try {
							object = new JSONObject(args[0].toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 触发器类型 type,eventName
						String type = object.optString("type");
						String eventName = object.optString("eventName");
						String to = object.optString("to");
						LogUtils.i("tc99==========onSendCmd========  " + String.format("to: %s type:%s  eventName:%s", to, type, eventName) +
								"  type2 :" + args[0]);

						// 切屏事件全局处理,空页面情况下不触发任何切换屏幕
						if (videoFragment != null && videoFragment.mixedSurface && "0".equals(SP.getLayout())) {
							LogUtils.i("tc99===========================切屏事件全局处理,空页面情况下不触发任何切换屏幕");
							return;
						}
						// 判断是否允许接收指令
						if (!videoFragment.EnablerCmd) {
							LogUtils.i("tc99====EnablerCmd===false======禁止使用服务器指令==startActivityEnabler=====");
							switch (eventName) {
								case "onRequestingMic":
									if ("0".equals(videoFragment.jsonRoom.optString("limitOnMic"))) {
										return;
									}
									break;
								case "onRequestingFail":

									break;
								case "onWaitingStartMic":
									break;
								case "onEndMic":
									break;
								default:
									return;
							} // end switch
						}
						BaseHandler baseHandler = new BaseHandler();
						baseHandler.HomeTrigger(object, baseHandler.types.ROOM, HomeActivity.this); //事件触发器
					}
				}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {  // 连接中断
					@SuppressLint("SetTextI18n")
					@Override
					public void call(Object... args) {
						// Disconnect and error handling only take effect while SP reports the
						// socket as active.
						if (!SP.getIsSocket()) {
							return;
						}
						LogUtil.writeLog("====DISCONNECT===  " + args);
						// This flag makes the next successful connect wait 3 seconds before
						// rejoining.
						EVENT_ERROR = true;
						LogUtils.i("EVENT===================" + Socket.EVENT_DISCONNECT + " 连接中断.....  args:" + gson.toJson(args) + "  " +
								DateUtils.getTimeMillis() + "  roomId =   " + jsonRoom.optString("id"));
						//关闭socket
						SocketUtils.closeSocket(socket);
						if (videoFragment == null) {
							return;
						}

						videoFragment.clearPlayer();
						// All view teardown runs on the UI thread. The left content area is kept
						// when users are hidden from a non-admin.
						runOnUiThread(() -> {
							LogUtils.i("tc99===============EVENT_DISCONNECT   connectId=0");
							videoFragment.tv_connectId.setText("0");
							videoFragment.connectId = 0;
							videoFragment.confStop(); //停止会议
							videoFragment.vSubStop();
							videoFragment.mixedStop();
							ToolUtil.keepScreenOn(HomeActivity.this, true); //保持屏幕常亮
							videoFragment.vSubStop();
							if ("1".equals(jsonRoom.optString("hideUsers")) && "0".equals(jsonUser.optString("roomAdmin"))) {
							} else {
								if (videoFragment.clContentLeft != null)
									videoFragment.clContentLeft.removeAllViews();
							}

							if (videoFragment.spacesSv1 != null) {
								videoFragment.spacesSv1.removeAllViews();
							}
							if (videoFragment.spaceSv2 != null) {
								videoFragment.spaceSv2.removeAllViews();
							}
						});
					}
				}).on("error", new Emitter.Listener() {  // 连接错误
					@Override
					public void call(Object... args) {
						if (!SP.getIsSocket()) {
							return;
						}
						LogUtil.writeLog("====EVENT_ERROR===  " + args);
						EVENT_ERROR = true;
						LogUtils.i("tc99===============Socket  " + "error");
						ToolUtil.keepScreenOn(HomeActivity.this, true); //保持屏幕常亮
					}
				});
			} catch (Exception e) {
				Log.e(toString(), "socket--->e:" + e.toString());
			}
		});
	}

/* *******************************************************   分组功能    **************************************************************************/

	// 判断自己是否在待加入的分组成员中，是则加入分组
	final void checkJoinGroup() {
		if (groupList == null) {
			return;
		}
		for (int i = 0; i < groupList.length(); i++) {
			try {
				JSONObject groupObj = groupList.getJSONObject(i);
				// Membership is found by searching for the user id as text anywhere in the group's
				// JSON. A group is joined only when no gID is stored yet and waitToJoin is "0".
				if (groupObj != null && groupObj.toString().indexOf(jsonUser.optString("id")) > -1
						&& (SP.getGID() == null || "".equals(SP.getGID()))
						&& "0".equals(groupObj.optString("waitToJoin"))) {
					joinGroup(groupObj);
				}
			} catch (JSONException e) {
			}
		}
	}

	// 根据服务器时间差启动分组计时器
	public void startGroupTime() {
		runOnUiThread(() -> {
			// Any earlier countdown is removed first, so only one runnable ticks at a time.
			if (groupRunnable != null) {
				groupHandler.removeCallbacks(groupRunnable);
			}
			if (groupList == null || groupList.length() <= 0) {
				return;
			}
			try {
				// Only the first group's times drive the countdown.
				JSONObject groupObj = groupList.getJSONObject(0);
				if (groupObj == null) {
					return;
				}
				String serverTime = groupObj.optString("serverTime");

				/* * 计算分组 */
				String startServerTime = groupObj.optString("startServerTime");
				String backServerTime = groupObj.optString("backServerTime");
				long nowLocalTime = new Date().getTime(); // 本地当前时间
				long nowServerTime = DateUtils.timeToStamp(serverTime); // 后台当前时间
				// differTime is local minus server time in ms, and useTime is the server-adjusted
				// "now". For example, if local is 10:00:05 and server is 10:00:00, differTime is
				// 5000. With start at 10:10:00, about 600 seconds remain.
				long differTime = nowLocalTime - nowServerTime; // 本地时间减去后台时间，得出时间差
				if (backServerTime == null || "".equals(backServerTime)) { // 没有返回主房间的时间

					groupRunnable = new Runnable() { // 倒计时到开始时间
						@Override
						public void run() {
							try {
								long useTime = DateUtils.timeToStamp(DateUtils.getTimeString()) - differTime;
								if (DateUtils.timeToStamp(startServerTime) >= useTime) {
									long time = DateUtils.timeToSecond(startServerTime) - (useTime / 1000);
									// Under a day the countdown uses transSecond2Time. A day or
									// more uses the day/hour/minute format. Negative values leave
									// the text unchanged.
									if (time < 3600 * 24 && time >= 0) { // 小于一天，并大于0
										videoFragment.groupFragment.tvGroupTime.setText(DateUtils.transSecond2Time(time));
									} else if (time < 0) { // 小于0的时候
									} else { // 大于一天
										videoFragment.groupFragment.tvGroupTime.setText(DateUtils.secondsToTimeDHM(time));
									}
								}
								// Once the start time has passed, the timer stops and clears the
								// text. Otherwise it ticks again every second.
								if (DateUtils.timeToStamp(startServerTime) < useTime) { // 时间已过，则停止计时器并设置为空
									stopGroupTime();
								} else {
									groupHandler.postDelayed(this, 1000);//每一秒执行一次runnable.
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					// The first tick comes after 10 ms instead of waiting a full second.
					groupHandler.postDelayed(groupRunnable, 10);
				} else {

					groupRunnable = new Runnable() { // 倒计时到返回主房间的时间
						@Override
						public void run() {
							long useTime = DateUtils.timeToStamp(DateUtils.getTimeString()) - differTime;
							// After the back time has passed, this runnable simply stops
							// rescheduling itself. It does not call stopGroupTime.
							if (DateUtils.timeToStamp(backServerTime) > useTime) { // 如果在讨论时间段内
								long time = DateUtils.timeToSecond(backServerTime) - (useTime / 1000);
								if (time < 3600 * 24 && time >= 0) { // 小于一天，并大于0
									videoFragment.groupFragment.tvGroupTime.setText(DateUtils.transSecond2Time(time));
								} else if (time < 0) { // 小于0的时候
								} else { // 大于一天
									videoFragment.groupFragment.tvGroupTime.setText(DateUtils.secondsToTimeDHM(time));
								}
								groupHandler.postDelayed(this, 1000);//每一秒执行一次runnable.
							}
						}
					};
					groupHandler.postDelayed(groupRunnable, 10);
				}
			} catch (JSONException e) {
			}
		});
	}

	public void stopGroupTime() {
		runOnUiThread(() -> {
			if (videoFragment != null && videoFragment.groupFragment != null) {
				videoFragment.groupFragment.tvGroupTime.setText("");
			}
			if (videoFragment != null && videoFragment.isVisible()) {
				videoFragment.switchFragment(false, 17, "");
			}
			if (groupRunnable != null) {
				groupHandler.removeCallbacks(groupRunnable);
			}
		});
	}

	// 离开当前房间，改写房间信息后加入分组
	public void joinGroup(JSONObject groupObj) {
		// The current room is left before jsonRoom is rewritten, so the leave still refers to the
		// old room.
		leaveRoom("", false);
		try {

			jsonRoom.put("id", groupObj.optString("id"));
			jsonRoom.put("_id", "");
			// gID keeps the main room's id. backHost and endGroup rely on it to return.
			jsonRoom.put("gID", groupObj.optString("gID"));
			jsonRoom.put("gName", groupObj.optString("gName"));
			jsonRoom.put("backToHost", groupObj.optString("backToHost"));
			jsonRoom.put("timeToBack", groupObj.optString("timeToBack"));

			jsonRoom.put("backTime", groupObj.optString("backTime"));
			jsonRoom.put("roomName", groupObj.optString("name"));
			// hostID is cleared so the group room takes its host from the next onInit.
			jsonRoom.put("hostID", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The rejoin is delayed 500 ms after leaving and started off the calling thread.
		new Thread(() -> {
			try {
				Thread.sleep(500);
				joinRoom();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
	}

	//更新groupList
	final void updateGroupUserList(String groupId, JSONObject userList) {
		if (groupList == null) {
			return;
		}
		try {
			// 先从队列中删除
			for (int i = 0; i < groupList.length(); i++) {
				JSONArray memberList = groupList.getJSONObject(i).getJSONArray("memberList");
				for (int j = 0; j < memberList.length(); j++) {
					JSONObject _user = memberList.getJSONObject(j);
					if (_user != null) {
						if (_user.optString("id").equals(userList.optString("id"))) {
							memberList.remove(j);
						}
					}
				}
			}
			// 添加进队列
			for (int j = 0; j < groupList.length(); j++) {
				if (groupId.equals(groupList.getJSONObject(j).optString("id"))) {
					groupList.getJSONObject(j).getJSONArray("memberList").put(userList);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//删除groupList中的用户
	final void removeGroupUserList(String usersId) {
		if (groupList == null) {
			return;
		}
		try {
			for (int j = 0; j < groupList.length(); j++) {
				JSONArray memberList = groupList.getJSONObject(j).getJSONArray("memberList");
				for (int i = 0; i < memberList.length(); i++) {
					JSONObject _user = memberList.getJSONObject(i);
					if (_user != null) {
						if (usersId.equals(_user.optString("id"))) {
							memberList.remove(i);
						}
					}
				}
			}
			LogUtils.i("tc99--2--->groupList:" + groupList.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 清空指定分组的成员列表
	final void recallGroupList(String groupId) {
		if (groupList == null) {
			return;
		}
		try {
			for (int j = 0; j < groupList.length(); j++) {
				if (groupId.equals(groupList.getJSONObject(j).getString("id"))) {
					JSONArray memberList = groupList.getJSONObject(j).getJSONArray("memberList");
					// Removal goes from the end so the remaining indices stay valid.
					for (int i = memberList.length() - 1; i >= 0; i--) {
						JSONObject _user = memberList.getJSONObject(i);
						if (_user != null) {
							memberList.remove(i);
						}
					}
				}
			}
			LogUtils.i("tc99--2--->groupList:" + groupList.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	//返回主房间
	final void backHost() {
		leaveRoom("", false);
		try {
			// Going back reuses the saved gID as the room id. gID itself is left unchanged for the
			// next onInit.
			jsonRoom.put("id", jsonRoom.optString("gID"));
			jsonRoom.put("roomName", jsonRoom.optString("gName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread(() -> {
			try {
				Thread.sleep(500);
				joinRoom();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}).start();
	}

	//结束分组，在分组房间时返回主房间
	final void endGroup() {
		// This only acts inside a sub-room: gID must be set and must differ from the current id.
		if ("".equals(jsonRoom.optString("gID"))) { // 非分组不执行,分组时才执行
			return;
		}
		if (jsonRoom.optString("id").equals(jsonRoom.optString("gID"))) { // 是主房间不执行
			return;
		}
		backHost();
	}

/* *******************************************************   分组功能    **************************************************************************/

	// 增删拉流列表
	final void pullStreamListAddDel(JSONObject _object) {
		if (_object == null) {
			return;
		}
		String act = _object.optString("act");
		// "add" appends the object. Any other act removes entries with the same id.
		if ("add".equals(act)) {
			pullStreamsList.put(_object);
		} else if (pullStreamsList != null && pullStreamsList.length() > 0) {
			for (int i = 0; i < pullStreamsList.length(); i++) {
				try {
					JSONObject _pull = (JSONObject) pullStreamsList.get(i);
					if (_object.optString("id").equals(_pull.optString("id"))) {
						pullStreamsList.remove(i);
					}
				} catch (JSONException e) {
				}
			}
		}
		if (videoFragment != null) {
			videoFragment.pullStreams();
		}
	}

	// 设置监看
	// 取消混流并切屏
	final void showMonitoring() {
		// Monitoring hides the surface layout and resubscribes after stopping the mixed stream and
		// pausing playback.
		runOnUiThread(() -> {
			mixedStop();//关闭混流
			if (videoFragment != null) {
				videoFragment.vSubStop();//暂停流
				if (videoFragment.surfaceLayoutView != null) {
					videoFragment.surfaceLayoutView.visSurface(false);
				}
				videoFragment.subscribeStreams();
			}
		});
	}

	// 取消监看
	final void hideMonitoring() {
		mixedStop();//关闭混流
		if (videoFragment != null) {
			videoFragment.vSubStop();
			if (videoFragment.surfaceLayoutView != null) {
				videoFragment.surfaceLayoutView.visSurface(true);
			}
			videoFragment.subscribeStreams();//开启订阅
		}
	}

	private View.OnClickListener screenControlClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showControlBar(); //显示父级控制条
		}
	};

	@Override
	public void onStreamAdded(RemoteStream remoteStream) {
		LogUtils.i("tc99---onStreamAdded------->remoteStream.id():" + remoteStream.id() + "  " + remoteStream.getAttributes());
		HashMap<String, String> hm = remoteStream.getAttributes();
		if (hm != null) {
			// "v" streams are tracked in remoteStreamsList. "s" screen-share streams go to the
			// fragment and are not tracked.
			String stype = hm.get("stype");
			if ("v".equals(stype)) { // 视频流
				runOnUiThread(() -> {
					if (videoFragment != null) {
						fragment_container.setOnClickListener(screenControlClick);

						videoFragment.isVideos(true);
					}
				});
				remoteStreamsList.add(remoteStream);
			} else if ("s".equals(stype)) { // 屏幕共享
				if (videoFragment != null) {
					videoFragment.sScreenSharing(remoteStream);
				}
			}
		} else if ("1".equals(SP.getSip())) { // sip
			// In SIP mode, only streams without attributes whose origin starts with "Sip" are
			// used.
			if (remoteStream.origin().indexOf("Sip") == 0) {
				sipStream = remoteStream;
				showSipStreamVideo();
				LogUtils.i("==========================porg " + remoteStream.origin() + "  stype " + remoteStream.id());
			}
		} else {
			// Streams without attributes whose id contains "-common" or "-wap" are not tracked or
			// shown, but homeInterface is still notified.
			if (remoteStream.id().indexOf("-common") > -1 || remoteStream.id().indexOf("-wap") > -1) {
				// 跳过 -common 和 -wap 流
			} else {
				runOnUiThread(() -> {
					if (videoFragment != null) {
						fragment_container.setOnClickListener(screenControlClick);
						videoFragment.isVideos(true);
					}
				});
				remoteStreamsList.add(remoteStream);
			}
		}
		// homeInterface hears about every added stream, including the skipped ones.
		if (homeInterface != null) {
			homeInterface.onStreamAdded(remoteStream);
		}
		remoteStream.addObserver(new com.valleno.sdk.base.RemoteStream.StreamObserver() {
			@Override
			public void onUpdated() {
			}

			@Override
			public void onEnded() {
				HashMap<String, String> hm = remoteStream.getAttributes();
				if (hm != null) {
					String type = hm.get("stype");
					if ("v".equals(type)) { // 视频流

					}
				}
				if (homeInterface != null) {
					homeInterface.onEnded(remoteStream);
				}
				//判断剩余视频流是否为0
				if (remoteStreamsList.size() == 0) {
					if (videoFragment != null) { // 取消布局
						videoFragment.showVideosSurface(false);
					}
				}
			}
		});
	}

	@Override
	public void onParticipantJoined(Participant participant) {
		if (participant != null) {
			LogUtils.i("=================onParticipantJoined  id " + participant.id + " role " + participant.role
					+ " userId " + participant.userId);
		}
	}

	@Override
	public void onMessageReceived(String s, String s1, String s2) {
		LogUtils.i("===============onMessageReceived  s " + s + " s1 " + s1 + " s2 " + s2);
	}

	// 开关容器点击显示控制条
	@SuppressLint("ClickableViewAccessibility")
	public void containerOnClick(boolean flagShow) {
		runOnUiThread(() -> {
			if (fragment_container != null) {
				if (flagShow) {
					fragment_container.setOnClickListener(screenControlClick);
				} else {
					// Passing false removes the listener, so taps on the container no longer show
					// the control bar.
					fragment_container.setOnClickListener(null);
				}
			}
		});
	}

}
