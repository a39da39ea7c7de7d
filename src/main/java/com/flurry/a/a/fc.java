/*
 * Converts an ad server's JSON response into model objects: ad units with their frames, callbacks,
 * frequency caps, viewability definitions and native ad info, plus the configuration block and the
 * error list. The non-private methods a, b, c and d each take the whole response object. The
 * ad-unit parser hands each unit to private helpers, which call smaller helpers of their own.
 * Required keys read with get* throw JSONException and end the whole call. Enum-name parsing falls
 * back to a default instead, and callback command parsing logs and drops only the bad command.
 */
package com.flurry.a.a;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles raw JSONObject data to app data model objects parsing.
 */
public class fc {
	/**
	 * Log tag passed to ba.a when a callback command is dropped.
	 */
	private static final String a = fc.class.getSimpleName();

	// Parse the ad server response into individual ad units.
	static List<ds> a(JSONObject raw) throws JSONException {
		List<JSONObject> adUnitObjs = ck.a(raw.getJSONArray("adUnits"));
		List<ds> adUnits = new ArrayList<ds>();
		for (JSONObject adUnitObj : adUnitObjs) {
			ds adUnit = new ds();
			adUnit.a = a(adUnitObj.getString("adViewType"));
			adUnit.b = adUnitObj.optString("adSpace", "");
			// The section is read before the frames because the frame parser uses it to choose
			// each frame's caching value; an absent key gives the empty string.
			adUnit.c = adUnitObj.optString("adUnitSection", "");
			adUnit.d = adUnitObj.getLong("expiration");
			adUnit.e = adUnitObj.optString("interactionType", "cpc");
			adUnit.i = adUnitObj.getString("groupId");
			adUnit.f = a(adUnitObj, adUnit.c);
			adUnit.g = e(adUnitObj);
			adUnit.h = adUnitObj.getInt("combinable");
			adUnit.j = adUnitObj.getLong("price");
			adUnit.k = adUnitObj.getString("adomain");
			adUnit.l = adUnitObj.getLong("closableTimeMillis15SecOrLess");
			adUnit.m = adUnitObj.getLong("closableTimeMillisLongerThan15Sec");
			adUnit.n = adUnitObj.getLong("viewabilityDurationMillis");
			adUnit.o = adUnitObj.getInt("viewabilityPercentVisible");
			// Built from the same unit object and reads the viewability fields stored just above,
			// adding fallback definitions when the unit's own list lacks them.
			adUnit.p = f(adUnitObj);
			adUnit.q = adUnitObj.getBoolean("rewardable");
			adUnit.r = adUnitObj.getLong("preRenderTimeoutMillis");
			adUnit.s = adUnitObj.getInt("preCacheAdSkippableTimeLimitMillis");
			adUnit.t = adUnitObj.getBoolean("videoAutoPlay");
			adUnit.u = adUnitObj.getBoolean("supportMRAID");
			adUnit.v = adUnitObj.getBoolean("preRender");
			adUnit.w = adUnitObj.getBoolean("renderTime");
			adUnit.x = ck.a(adUnitObj
					.getJSONObject("clientSideRtbPayload"));
			adUnit.y = c(adUnitObj
					.getString("screenOrientation"));
			adUnit.z = g(adUnitObj);
			adUnit.A = adUnitObj.getInt("videoPctCompletionForMoreInfo");
			adUnit.B = adUnitObj.getInt("videoPctCompletionForReward");
			adUnit.C = adUnitObj.getInt("videoTimeMillisForViewBeacon");
			adUnits.add(adUnit);
		}
		return adUnits;
	}

	// Parse a response that carries only the frequency cap list.
	static List<ea> b(JSONObject raw) throws JSONException {
		List<JSONObject> frequencyCapsObjs = ck.a(raw.getJSONArray("frequencyCapResponseInfoList"));
		List<ea> frequencyCaps = new ArrayList<ea>();
		for (JSONObject frequencyCapObj : frequencyCapsObjs) {
			ea frequencyCap = new ea();
			frequencyCap.a = d(frequencyCapObj
					.getString("capType"));
			frequencyCap.b = frequencyCapObj.getString("id");
			frequencyCap.c = frequencyCapObj.getLong("serveTime");
			frequencyCap.d = frequencyCapObj.getLong("expirationTime");
			frequencyCap.e = frequencyCapObj
					.getLong("streamCapDurationMillis");
			frequencyCap.f = frequencyCapObj.getInt("capRemaining");
			frequencyCap.g = frequencyCapObj.getInt("totalCap");
			frequencyCap.h = frequencyCapObj.getInt("capDurationType");
			frequencyCaps.add(frequencyCap);
		}
		return frequencyCaps;
	}

	/**
	 * Same field mapping as b(JSONObject), but over one ad unit's list, and null entries are
	 * skipped rather than dereferenced.
	 */
	private static List<ea> e(JSONObject adUnitObj)
			throws JSONException {
		List<JSONObject> frequencyCapsObjs = ck.a(adUnitObj.getJSONArray("frequencyCapResponseInfoList"));
		List<ea> frequencyCaps = new ArrayList<ea>();
		for (JSONObject frequencyCapObj : frequencyCapsObjs) {
			if (frequencyCapObj != null) {
				ea frequencyCap = new ea();
				frequencyCap.a = d(frequencyCapObj
						.getString("capType"));
				frequencyCap.b = frequencyCapObj.getString("id");
				frequencyCap.c = frequencyCapObj.getLong("serveTime");
				frequencyCap.d = frequencyCapObj.getLong("expirationTime");
				frequencyCap.e = frequencyCapObj
						.getLong("streamCapDurationMillis");
				frequencyCap.f = frequencyCapObj.getInt("capRemaining");
				frequencyCap.g = frequencyCapObj.getInt("totalCap");
				frequencyCap.h = frequencyCapObj.getInt("capDurationType");
				frequencyCaps.add(frequencyCap);
			}
		}

		return frequencyCaps;
	}

	/**
	 * The returned dx keeps its a field unset unless both the configuration object and its nested
	 * versioned object are present; isNull treats a missing key and JSON null alike, so either
	 * gives the empty dx.
	 */
	static dx c(JSONObject raw)
			throws JSONException {
		dx configRes = new dx();
		if (!raw.isNull("configuration")) {
			JSONObject config = raw.getJSONObject("configuration");
			if (!config
					.isNull("com.flurry.adServer.networking.protocol.v19.Configuration")) {
				config = config
						.getJSONObject("com.flurry.adServer.networking.protocol.v19.Configuration");
				dw configObj = new dw();
				configObj.a = config.getString("sdkAssetUrl");
				configObj.b = config.getInt("cacheSizeMb");
				configObj.c = config.getInt("maxAssetSizeKb");
				configObj.d = config.getInt("maxBitRateKbps");
				configRes.a = configObj;
			}
		}
		return configRes;
	}

	static List<String> d(JSONObject raw) throws JSONException {
		return ck.b(raw.getJSONArray("errors"));
	}

	/**
	 * Empty or null names keep BANNER, and a name with no matching constant makes Enum.valueOf
	 * throw IllegalArgumentException, which is swallowed, so BANNER is kept then too. The three
	 * helpers below follow the same pattern with defaults ADSPACE, IMAGE and PORTRAIT.
	 */
	private static du a(String adViewType) {
		du parsedType = du.BANNER;
		try {
			if (!TextUtils.isEmpty(adViewType)) {
				parsedType = Enum.valueOf(du.class, adViewType);
			}
		} catch (Exception e) {
		}
		return parsedType;
	}

	private static eb d(String capType) {
		eb parsedType = eb.ADSPACE;
		try {
			if (!TextUtils.isEmpty(capType)) {
				parsedType = Enum.valueOf(eb.class, capType);
			}
		} catch (Exception e) {
		}
		return parsedType;
	}
	private static eh e(String assetType) {
		eh parsedType = eh.IMAGE;
		try {
			if (!TextUtils.isEmpty(assetType)) {
				parsedType = Enum.valueOf(eh.class, assetType);
			}
		} catch (Exception e) {
		}
		return parsedType;
	}

	private static ei c(String orientation) {
		ei parsedType = ei.PORTRAIT;
		try {
			if (!TextUtils.isEmpty(orientation)) {
				parsedType = Enum.valueOf(ei.class, orientation);
			}
		} catch (Exception e) {
		}
		return parsedType;
	}

	/**
	 * Turns a callback's command array into actions: a LEGACY command becomes a jb around one
	 * parsed action URL, and a SWITCH command becomes a jf holding the condition's action and a
	 * map from case string to that case's action list.
	 */
	private static List<hi> a(JSONArray commands) {
		List<hi> parsedActions = new ArrayList<hi>();
		// A null array yields an empty list.
		for (int i = 0; commands != null && i < commands.length(); i++) {
			// Errors are caught per command, so a malformed command is logged and dropped while
			// the rest of the array is still parsed.
			try {
				JSONObject command = commands.getJSONObject(i);
				cv commandId = cv.a(command.getString("command"));
				// Only LEGACY and SWITCH add anything; any other cv value falls through and is
				// silently skipped.
				switch (commandId) {
				case LEGACY:
					String rawActionUrl = command.getString("action");
					ef storedAction = b(rawActionUrl);
					parsedActions.add(new jb(storedAction));
					break;
				case SWITCH:
					JSONObject conditionCommand = command.getJSONObject("condition");
					// The condition must itself be a LEGACY command; otherwise the SWITCH is
					// logged and produces no action.
					commandId = cv.a(conditionCommand.getString("command"));
					if (cv.LEGACY.equals(commandId)) {
						Map<String, List<ef>> parsedSwitchCases = new HashMap<String, List<ef>>();
						String switchActionUrl = conditionCommand.getString("action");
						ef switchAction = b(switchActionUrl);
						JSONArray switchCases = command.getJSONArray("cases");
						// A JSONException in any case or case command abandons the whole SWITCH
						// command via the outer catch, not just that case.
						for (int j = 0; j < switchCases.length(); j++) {
							JSONObject switchCaseObj = switchCases.getJSONObject(j);
							String switchCase = switchCaseObj.getString("case");
							List<ef> parsedTrueCaseCommands = new ArrayList<ef>();
							JSONArray trueCaseCommands = switchCaseObj.getJSONArray("commands");
							for (int k = 0; k < trueCaseCommands
									.length(); k++) {
								JSONObject caseCommand = trueCaseCommands
										.getJSONObject(k);
								String caseActionUrl = caseCommand
										.getString("action");
								ef caseAction = b(caseActionUrl);
								parsedTrueCaseCommands.add(caseAction);
							}
							// A repeated case string replaces the earlier case's command list.
							parsedSwitchCases.put(switchCase,parsedTrueCaseCommands);
						}

						parsedActions.add(new jf(switchAction, parsedSwitchCases));
					} else {
						ba.a(Log.ERROR, a, "only LEGACY type commands are supported for conditions " + conditionCommand);
					}
					break;
				}
			} catch (JSONException jsone) {
				// ignore that command
				ba.a(Log.ERROR, a, "missing or unsupported command or action");
			} catch (IllegalArgumentException e) {
				// ignore that command
				ba.a(Log.ERROR, a, "missing or unsupported command or action");
			}
		}
		return parsedActions;
	}

	/**
	 * Splits an action URL at its first '?': the query part becomes the parameter map and the part
	 * before it becomes the template via ef.a. For "a/b?x=1%{eventParams}" the macro is removed,
	 * leaving "x=1" for cj.d, and the template comes from "a/b". A null URL gives an empty map and
	 * a null template argument.
	 */
	private static ef b(String rawActionUrl) {
		Map<String, String> paramsMap = new HashMap<String, String>();

		if (rawActionUrl != null) {
			int i = rawActionUrl.indexOf('?');
			if (i != -1) {
				String rawParams = rawActionUrl.substring(i + 1);
				// The macro is removed before cj.d sees the query, and its presence is recorded as
				// an EVENT_PARAMS_MACRO key with an empty value.
				if (rawParams.contains("%{eventParams}")) {
					rawParams = rawParams.replace("%{eventParams}", "");
					paramsMap.put("EVENT_PARAMS_MACRO", "");
				}
				// Added after the marker, so a cj.d entry with the same key overwrites it.
				paramsMap.putAll(cj.d(rawParams));
			}
		}

		String compiledActionUrl = rawActionUrl;
		if (rawActionUrl != null) {
			int i = rawActionUrl.indexOf('?');
			if (i != -1) {
				compiledActionUrl = rawActionUrl.substring(0, i);
			}
		}

		final cq actionTemplate = ef
				.a(compiledActionUrl);

		return new ef(actionTemplate, paramsMap);
	}

	/**
	 * Collects viewability definitions from the optional array, keeping only entries that have all
	 * four required keys, then appends up to two fallbacks depending on which kinds of entry were
	 * seen.
	 */
	private static List<ep> f(
			JSONObject adUnitObj) throws JSONException {
		List<JSONObject> viewabilityDefinitionsObjs;
		List<ep> viewabilityDefinitions = new ArrayList<ep>();
		boolean genericDefinitionFound = false;
		boolean viewableDefinitionFound = false;
		if (adUnitObj.has("viewabilityDefinitions")) {
			viewabilityDefinitionsObjs = ck.a(adUnitObj
					.getJSONArray("viewabilityDefinitions"));
			for (JSONObject viewDefObj : viewabilityDefinitionsObjs) {
				if (viewDefObj.has("viewType")
						&& viewDefObj.has("duration")
						&& viewDefObj.has("viewPercentage")
						&& viewDefObj.has("format")) {
					int viewType = viewDefObj.getInt("viewType");
					// Type 0 with format 0 counts as the viewable definition, and type 0 with any
					// other format counts as the generic one; these flags decide which fallbacks
					// are added below.
					if (viewType == 0
							&& viewDefObj.getInt("format") == 0) {
						viewableDefinitionFound = true;
					} else if (viewType == 0) {
						genericDefinitionFound = true;
					}

					boolean consecutiveFlag = viewDefObj.has("consecutiveFlag")
							&& viewDefObj.getInt("consecutiveFlag") != 0;
					boolean audioFlag = viewDefObj.has("audioFlag")
							&& viewDefObj.getInt("audioFlag") != 0;
					// The array gives duration in seconds, stored as milliseconds: duration 2
					// becomes 2000.
					ep viewDef = new ep(viewType,
							1000L * viewDefObj.getInt("duration"),
							viewDefObj.getInt("viewPercentage"),
							consecutiveFlag, audioFlag,
							viewDefObj.getInt("format"));

					viewabilityDefinitions.add(viewDef);
				}
			}
		}

		// Build a definition from the ad unit's own viewability fields.
		if (!genericDefinitionFound
				&& (adUnitObj.has("viewabilityDurationMillis")
						|| adUnitObj.has("videoTimeMillisForViewBeacon") || adUnitObj
						.has("viewabilityPercentVisible"))) {
			final long duration = (adUnitObj.has("viewabilityDurationMillis") ? adUnitObj
					.getLong("viewabilityDurationMillis") : 0);
			final long videoDurationForViewBeacon = (adUnitObj
					.has("videoTimeMillisForViewBeacon") ? adUnitObj
					.getLong("videoTimeMillisForViewBeacon") : 0);
			final int viewPercentage = (adUnitObj
					.has("viewabilityPercentVisible") ? adUnitObj
					.getInt("viewabilityPercentVisible") : 50);
			// The longer of the two millisecond fields wins: 1000 and 2000 give 2000. If both are
			// 0 or absent, 3000 ms is used, and a missing percentage becomes 50; this fallback
			// uses format 1.
			final long longestDuration = duration > videoDurationForViewBeacon ? duration
					: videoDurationForViewBeacon;
			ep viewDef = new ep(
					0,
					longestDuration == 0 ? 3000L : longestDuration,
					viewPercentage,
					false, false, 1);
			viewabilityDefinitions.add(viewDef);
		}

		// Always keep a default viewable definition.
		if (!viewableDefinitionFound) {
			// Type 0, format 0, 1000 ms at 50 percent with the consecutive flag set and no audio
			// flag.
			ep viewDef = new ep(
					0, 1000L, 50, true, false,
					0);
			viewabilityDefinitions.add(viewDef);
		}

		return viewabilityDefinitions;
	}

	/**
	 * The nativeAdInfo object, its style, template and assets, and every asset key are required,
	 * while the four text fields use optString and become empty strings when absent. Each asset's
	 * type is mapped with the IMAGE default.
	 */
	private static ee g(JSONObject adUnitObj) throws JSONException {
		JSONObject nativeAdInfoObj = adUnitObj.getJSONObject("nativeAdInfo");
		ee nativeAdInfo = new ee();
		if (nativeAdInfoObj != null) {
			nativeAdInfo.a = nativeAdInfoObj.getInt("style");
			nativeAdInfo.b = nativeAdInfoObj.optString("feedbackDomain");
			nativeAdInfo.c = nativeAdInfoObj.optString("carasoulgroup");
			nativeAdInfo.d = nativeAdInfoObj.optString("appInfo");
			nativeAdInfo.e = nativeAdInfoObj.optString("uiParams");
			nativeAdInfo.g = nativeAdInfoObj.getString("template");
			List<eg> assets = new ArrayList<eg>();
			List<JSONObject> assetObjs = ck.a(nativeAdInfoObj
					.getJSONArray("assets"));
			for (JSONObject assetObj : assetObjs) {
				eg asset = new eg();
				asset.a = assetObj.getString("name");
				asset.c = assetObj.getString("value");
				asset.d = assetObj.getInt("width");
				asset.e = assetObj.getInt("height");
				asset.b = e(assetObj.getString("type"));
				asset.f = ck.a(assetObj
						.getJSONArray("embeddedLandingUrls"));
				asset.g = ck.a(assetObj
						.getJSONObject("params"));
				assets.add(asset);
			}
			nativeAdInfo.f = assets;
		}
		return nativeAdInfo;
	}

	/**
	 * Builds one dn per adFrames element; the layout and its five keys, callbacks, GUID, expiry
	 * and both asset lists are all required.
	 */
	private static List<dn> a(JSONObject adUnitObj, String adUnitSection) throws JSONException {
		List<JSONObject> adFramesObj = ck
				.a(adUnitObj.getJSONArray("adFrames"));
		List<dn> adFrames = new ArrayList<dn>();
		for (JSONObject adFrameObj : adFramesObj) {
			dn adFrame = new dn();
			adFrame.a = adFrameObj.getInt("binding");
			adFrame.b = adFrameObj.getString("display");
			adFrame.c = adFrameObj.getString("content");
			JSONObject adSpaceLayout = adFrameObj.getJSONObject("adSpaceLayout");
			dr parsedAdSpaceLayout = null;
			if (adSpaceLayout != null) {
				parsedAdSpaceLayout = new dr();
				parsedAdSpaceLayout.a = adSpaceLayout.getInt("adWidth");
				parsedAdSpaceLayout.b = adSpaceLayout.getInt("adHeight");
				parsedAdSpaceLayout.c = adSpaceLayout.getString("fix");
				parsedAdSpaceLayout.d = adSpaceLayout.getString("format");
				parsedAdSpaceLayout.e = adSpaceLayout.getString("alignment");
			}
			adFrame.d = parsedAdSpaceLayout;
			adFrame.e = h(adFrameObj);
			adFrame.f = adFrameObj.getString("adGuid");
			// Only units with an empty section use the server's cachingEnum; any non-empty section
			// forces n.STREAM_ONLY.d, and cachingEnum is then not read at all.
			if (TextUtils.isEmpty(adUnitSection)) {
				adFrame.g = adFrameObj.getInt("cachingEnum");
			}
			else{
				adFrame.g = n.STREAM_ONLY.d;
			}
			adFrame.h = adFrameObj.getLong("assetExpirationTimestampUTCMillis");
			adFrame.i = ck.b(adFrameObj.getJSONArray("cacheWhitelistedAssets"));
			adFrame.j = ck.b(adFrameObj.getJSONArray("cacheBlacklistedAssets"));
			
			adFrames.add(adFrame);
		}
		
		return adFrames;
	}

	/**
	 * Maps each callback's event name to a dv whose commands go through the command parser, so bad
	 * commands are dropped without failing the frame; a missing commands array still throws. A
	 * repeated event name replaces the earlier callback.
	 */
	private static Map<String, dv> h(JSONObject adFrameObj) throws JSONException {
		List<JSONObject> callbacksObj = ck
				.a(adFrameObj.getJSONArray("callbacks"));
		Map<String, dv> callbacks = new HashMap<String, dv>();
		for (JSONObject callbackObj : callbacksObj) {
			dv callback = new dv();
			callback.a = callbackObj.getString("event");
			JSONArray commands = callbackObj.getJSONArray("commands");
			callback.b = a(commands);
			callbacks.put(callbackObj.getString("event"), callback);
		}
		return callbacks;
	}
}
