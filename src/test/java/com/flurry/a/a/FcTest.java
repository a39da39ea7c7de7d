/*
 * Robolectric tests that feed hand-built ad JSON to fc and check the objects read back, field by
 * field. The shared fixtures hold one full ad unit with one frame, one cap and one native asset.
 * Each test copies UNIT through json() and then adds, removes or replaces entries to reach the
 * case it checks.
 */
package com.flurry.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcTest {
    private static final String CAP = "{'capType':'ADSPACE','id':'c1','serveTime':1,'expirationTime':2,"
            + "'streamCapDurationMillis':3,'capRemaining':4,'totalCap':5,'capDurationType':6}";
    private static final String FRAME = "{'binding':1,'display':'d','content':'<p>','adSpaceLayout':{'adWidth':320,"
            + "'adHeight':50,'fix':'x','format':'f','alignment':'c'},'callbacks':[],'adGuid':'guid','cachingEnum':1,"
            + "'assetExpirationTimestampUTCMillis':99,'cacheWhitelistedAssets':['w'],'cacheBlacklistedAssets':['b']}";
    /**
     * The second cap entry is JSON null, and adUnitSection is empty, which the section test later
     * changes.
     */
    private static final String UNIT = "{'adViewType':'BANNER','adSpace':'space','adUnitSection':'','expiration':100,"
            + "'interactionType':'cpm','groupId':'g1','adFrames':[" + FRAME + "],'frequencyCapResponseInfoList':["
            + CAP + ",null],'combinable':1,'price':5,'adomain':'ads.example','closableTimeMillis15SecOrLess':1500,"
            + "'closableTimeMillisLongerThan15Sec':5000,'viewabilityDurationMillis':2000,'viewabilityPercentVisible':60,"
            + "'rewardable':true,'preRenderTimeoutMillis':700,'preCacheAdSkippableTimeLimitMillis':800,"
            + "'videoAutoPlay':true,'supportMRAID':true,'preRender':false,'renderTime':true,"
            + "'clientSideRtbPayload':{'k':'v'},'screenOrientation':'PORTRAIT','nativeAdInfo':{'style':2,"
            + "'feedbackDomain':'fb','carasoulgroup':'cg','appInfo':'ai','uiParams':'ui','template':'tpl','assets':"
            + "[{'name':'headline','value':'Hi','width':10,'height':20,'type':'IMAGE','embeddedLandingUrls':[{'u':'x'}],"
            + "'params':{'p':'q'}}]},'videoPctCompletionForMoreInfo':50,'videoPctCompletionForReward':90,"
            + "'videoTimeMillisForViewBeacon':4000}";

    /**
     * Single quotes keep the fixtures readable inside Java strings and are swapped for double
     * quotes before parsing, so no fixture value may contain an apostrophe.
     */
    private static JSONObject json(String s) throws JSONException {
        return new JSONObject(s.replace('\'', '"'));
    }

    /**
     * Wraps the unit in an adUnits array and requires exactly one result, so a dropped unit fails
     * here rather than at a later index.
     */
    private static ds parse(JSONObject unit) throws JSONException {
        List<ds> units = fc.a(new JSONObject().put("adUnits", new JSONArray().put(unit)));
        assertEquals(1, units.size());
        return units.get(0);
    }

    /**
     * org.json hands back the stored object, so a put on the returned frame changes what a later
     * parse of the unit reads.
     */
    private static JSONObject frame(JSONObject unit) throws JSONException {
        return unit.getJSONArray("adFrames").getJSONObject(0);
    }

    private static String s(ep v) {
        return v.a + "," + v.b + "," + v.c + "," + v.d + "," + v.e + "," + v.f;
    }

    private static String s(ea c) {
        return c.a + "," + c.b + "," + c.c + "," + c.d + "," + c.e + "," + c.f + "," + c.g + "," + c.h;
    }

    @Test
    public void adUnitReadsEveryField() throws Exception {
        ds u = parse(json(UNIT));
        assertEquals(du.BANNER, u.a);
        // Each slot echoes a UNIT value in turn, and the empty second slot comes from the empty
        // adUnitSection.
        assertEquals("space||100|cpm|g1|1|5|ads.example|1500|5000|2000|60|true|700|800|true|true|false|true|50|90|4000",
                u.b + "|" + u.c + "|" + u.d + "|" + u.e + "|" + u.i + "|" + u.h + "|" + u.j + "|" + u.k + "|" + u.l
                + "|" + u.m + "|" + u.n + "|" + u.o + "|" + u.q + "|" + u.r + "|" + u.s + "|" + u.t + "|" + u.u
                + "|" + u.v + "|" + u.w + "|" + u.A + "|" + u.B + "|" + u.C);
        assertEquals(Collections.singletonMap("k", "v"), u.x);
        assertEquals(ei.PORTRAIT, u.y);
        // The null cap entry is skipped.
        assertEquals(1, u.g.size());
        assertEquals("ADSPACE,c1,1,2,3,4,5,6", s(u.g.get(0)));

        dn f = u.f.get(0);
        // The cache lists print in List form, so [w] and [b] come from the one-element arrays in
        // FRAME.
        assertEquals("1|d|<p>|guid|1|99|[w]|[b]", f.a + "|" + f.b + "|" + f.c + "|" + f.f + "|" + f.g + "|" + f.h
                + "|" + f.i + "|" + f.j);
        assertEquals("320,50,x,f,c", f.d.a + "," + f.d.b + "," + f.d.c + "," + f.d.d + "," + f.d.e);
        assertTrue(f.e.isEmpty());

        ee ni = u.z;
        assertEquals("2,fb,cg,ai,ui,tpl", ni.a + "," + ni.b + "," + ni.c + "," + ni.d + "," + ni.e + "," + ni.g);
        eg a = ni.f.get(0);
        assertEquals("headline,Hi,10,20,IMAGE,x", a.a + "," + a.c + "," + a.d + "," + a.e + "," + a.b + ","
                + a.f.get(0).getString("u"));
        assertEquals(Collections.singletonMap("p", "q"), a.g);

        // Optional fields default; a missing required one fails the list.
        JSONObject unit = json(UNIT);
        unit.remove("adSpace");
        unit.remove("interactionType");
        u = parse(unit);
        // A missing adSpace is expected as an empty string, and a missing interactionType as cpc.
        assertEquals("", u.b);
        assertEquals("cpc", u.e);
        unit.remove("price");
        try {
            parse(unit);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void unknownEnumNamesFallBack() throws Exception {
        // Each bad name is expected to give the same value that UNIT gives with its valid name:
        // BANNER, PORTRAIT, ADSPACE and IMAGE.
        JSONObject unit = json(UNIT).put("adViewType", "NOPE").put("screenOrientation", "");
        unit.getJSONArray("frequencyCapResponseInfoList").getJSONObject(0).put("capType", "NOPE");
        unit.getJSONObject("nativeAdInfo").getJSONArray("assets").getJSONObject(0).put("type", "NOPE");
        ds u = parse(unit);
        assertEquals(du.BANNER, u.a);
        assertEquals(ei.PORTRAIT, u.y);
        assertEquals(eb.ADSPACE, u.g.get(0).a);
        assertEquals(eh.IMAGE, u.z.f.get(0).b);
    }

    @Test
    public void viewabilityDefinitions() throws Exception {
        // None given: one from the unit's own fields (longest duration) plus the default viewable one.
        List<ep> p = parse(json(UNIT)).p;
        assertEquals(2, p.size());
        // Traced from UNIT, 4000 is the larger of viewabilityDurationMillis 2000 and
        // videoTimeMillisForViewBeacon 4000, and 60 is viewabilityPercentVisible.
        assertEquals("0,4000,60,false,false,1", s(p.get(0)));
        assertEquals("0,1000,50,true,false,0", s(p.get(1)));

        JSONObject unit = json(UNIT).put("viewabilityDurationMillis", 0).put("videoTimeMillisForViewBeacon", 0);
        // With both durations at zero, the expected duration is 3000, while the percentage still
        // follows the unit's 60.
        assertEquals("0,3000,60,false,false,1", s(parse(unit).p.get(0)));

        // Viewable and generic ones given (seconds become millis): no fallbacks; incomplete entries skipped.
        unit.put("viewabilityDefinitions", new JSONArray(("[{'viewType':0,'duration':2,'viewPercentage':70,"
                + "'format':0,'consecutiveFlag':1},{'viewType':0,'duration':1,'viewPercentage':40,'format':1,"
                + "'audioFlag':1},{'viewType':0,'duration':1}]").replace('\'', '"')));
        p = parse(unit).p;
        assertEquals(2, p.size());
        assertEquals("0,2000,70,true,false,0", s(p.get(0)));
        assertEquals("0,1000,40,false,true,1", s(p.get(1)));
    }

    @Test
    public void callbacksKeepLegacyAndSwitchAndDropBadCommands() throws Exception {
        JSONObject unit = json(UNIT);
        // There are five commands: a legacy one with a query and a macro, an unknown one, a legacy
        // one without an action, a switch whose condition is another switch, and a switch with a
        // legacy condition and one case. Only the first and last are expected to survive.
        frame(unit).put("callbacks", new JSONArray(("[{'event':'clicked','commands':["
                + "{'command':'LEGACY','action':'http://t.example/c?a=1&%{eventParams}&b=2'},"
                + "{'command':'BOGUS','action':'http://t.example/x'},"
                + "{'command':'LEGACY'},"
                + "{'command':'SWITCH','condition':{'command':'SWITCH','action':'x'},'cases':[]},"
                + "{'command':'SWITCH','condition':{'command':'LEGACY','action':'http://t.example/cond'},"
                + "'cases':[{'case':'true','commands':[{'action':'http://t.example/yes?z=9'}]}]}]}]")
                .replace('\'', '"')));
        dv cb = parse(unit).f.get(0).e.get("clicked");
        assertEquals("clicked", cb.a);
        assertEquals(2, cb.b.size());

        ef legacy = ((jb) cb.b.get(0)).a;
        assertEquals("http://t.example/c", legacy.a.a);
        // The query is split off the base address, so a and b become entries and the eventParams
        // macro becomes the EVENT_PARAMS_MACRO key with an empty value.
        Map<String, String> params = new HashMap<String, String>();
        params.put("a", "1");
        params.put("b", "2");
        params.put("EVENT_PARAMS_MACRO", "");
        assertEquals(params, legacy.b);

        jf sw = (jf) cb.b.get(1);
        assertEquals("http://t.example/cond", sw.a.a.a);
        assertTrue(sw.a.b.isEmpty());
        ef yes = sw.b.get("true").get(0);
        assertEquals("http://t.example/yes", yes.a.a);
        assertEquals(Collections.singletonMap("z", "9"), yes.b);
    }

    @Test
    public void sectionedUnitFramesAreStreamOnly() throws Exception {
        JSONObject unit = json(UNIT).put("adUnitSection", "sec");
        // A non-empty section is expected to override FRAME's cachingEnum 1. put changes unit in
        // place, so the second parse sees the empty section again.
        assertEquals(n.STREAM_ONLY.d, parse(unit).f.get(0).g);
        assertEquals(1, parse(unit.put("adUnitSection", "")).f.get(0).g);
    }

    @Test
    public void frequencyCapsConfigurationAndErrors() throws Exception {
        List<ea> caps = fc.b(json("{'frequencyCapResponseInfoList':[" + CAP + "]}"));
        assertEquals(1, caps.size());
        assertEquals("ADSPACE,c1,1,2,3,4,5,6", s(caps.get(0)));

        // The configuration object is looked up under its fully qualified key, and a missing
        // configuration or a different key is expected to give null.
        dw config = fc.c(json("{'configuration':{'com.flurry.adServer.networking.protocol.v19.Configuration':"
                + "{'sdkAssetUrl':'http://assets.example/','cacheSizeMb':8,'maxAssetSizeKb':512,'maxBitRateKbps':900}}}")).a;
        assertEquals("http://assets.example/,8,512,900", config.a + "," + config.b + "," + config.c + "," + config.d);
        assertNull(fc.c(json("{}")).a);
        assertNull(fc.c(json("{'configuration':{'other':{}}}")).a);

        assertEquals(java.util.Arrays.asList("e1", "e2"), fc.d(json("{'errors':['e1','e2']}")));
    }
}
