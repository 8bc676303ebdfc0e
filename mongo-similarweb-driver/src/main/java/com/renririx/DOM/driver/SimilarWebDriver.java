/*
 * Wraps the SimilarWeb REST API in one class whose public methods each take a SimilarWebCriteria
 * and return a JSON string. Every method builds a GET URL from apiUrl, the token and dates derived
 * from the criteria. It then either calls the API through Unirest and checks three error shapes,
 * or, when the token is null or empty, builds random sample data in the same shape from the static
 * pools and bounds. A "dates not in range" error raises the criteria's month offset and calls the
 * method again until SimilarWebCriteria.N_LIMIT_MONTH is reached, so callers get back a changed
 * criteria object. Series methods then drop the month before the start and add average, latest and
 * change fields; list methods cut the result to a limit, and two of them ping each host first. The
 * static APPS map is rebuilt by every constructor and backs the token-less app lookups.
 */
package com.renririx.DOM.driver;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the API base URL, access token and debug flag, together with fixed sample pools and value
 * ranges that the static random helpers below draw from.
 *
 * Fetches global and Thai country rank series for a domain from the SimilarWeb API, or builds
 * random ones when no token is set, and adds average, latest and change figures to the JSON it
 * returns.
 *
 * Calls the SimilarWeb website API and adds summary fields to the JSON it returns.
 *
 * Fetches traffic figures for one domain, restricted to country th, from the SimilarWeb REST API
 * and returns them as JSON text; without an API token it returns randomly generated data in the
 * same shape.
 *
 * Fetches SimilarWeb traffic data over HTTP with Unirest and returns it as a JSON string. When no
 * token is set, no request is made and a random sample response is built instead, shaped like the
 * API's.
 *
 * Fetches organic and paid search keywords for a domain from the SimilarWeb API and returns them
 * as JSON strings. When no token is set, it returns randomly generated sample keywords instead.
 *
 * Reads social, publisher and ad-network traffic shares for a domain from the SimilarWeb REST API,
 * or builds random sample data in the same shape when no token is set. Each method returns the
 * whole response object, meta included, as a JSON string.
 *
 * Fetches SimilarWeb website data and returns the response body as JSON text. Without a token,
 * each method builds random sample data in the same shape and sends no request.
 *
 * Client for the SimilarWeb related-apps and app-details endpoints over Unirest. When no API token
 * is set, every call is answered from the static APPS catalogue instead of the network.
 */
public class SimilarWebDriver {
    /**
     * Prefix for every request URL. Each method appends a path that begins with a slash, followed
     * by query parameters joined by plain string concatenation, so every value, including the
     * token and the domain, is written into the URL exactly as given. The three-argument
     * constructor and setApiUrl replace this value for all later calls on the instance.
     */
    private String apiUrl = "https://api.similarweb.com/";
    /**
     * Decides the mode of every call. When it is null or empty, no HTTP request is sent and random
     * sample data is returned. Otherwise it is sent as the api_key parameter, or as UserKey in the
     * deprecated keyword methods, and it is masked in the debug output.
     */
    private String token;
    /**
     * Unboxed by each method's debug check, so it must never be null; a null value makes the next
     * call throw before any request is sent. The constructors set it to false, and setDebugMode
     * can turn it on to print the masked URL and the raw parsed response.
     */
    private Boolean debugMode;

    /**
     * The static final fields below fix only the list references. Each list is a mutable ArrayList
     * copy, so a caller that adds or removes entries changes what randValueInList draws for every
     * user of the class.
     *
     * Used only to pick a category for generated data.
     *
     * Pool from which each mock app's main_category is picked.
     */
    public static final List<String> CATEGORIES = new ArrayList<>(Arrays.asList("Internet And Telecom/Telecommunications",
            "Internet And Telecom/Social Network", "News and Media"));
    /**
     * Source types for generated traffic-source data. getTrafficSources iterates this list without
     * shuffling, so the sample response holds one object per entry, six in all, in this order,
     * each with its own monthly organic and paid series.
     */
    public static final List<String> TRAFFIC_SOURCES = new ArrayList<>(Arrays.asList("Direct", "Referrals",
            "Search", "Social", "Mail", "Display Ads"));
    /**
     * Domain pool that getTopReferringSites and getAlsoVisitedWebsites shuffle in place. Every
     * entry becomes one generated referral or record before the caller's limit trims the list, and
     * the shuffled order stays for the next call from either method.
     */
    public static final List<String> SAMPLE_A_URLS = new ArrayList<>(Arrays.asList("amazon.de", "google.co.id", "microsoftonline.com",
            "onclckds.com", "twitch.tv", "adobe.com", "txxx.com", "amazon.co.uk", "wikia.com",
            "cnzz.com", "coccoc.com", "so.com", "xhamster.com", "fc2.com", "pixnet.net",
            "dropbox.com", "google.pl", "adf.ly", "zhihu.com", "whatsapp.com", "googleusercontent.com",
            "alibaba.com", "bongacams.com", "ask.com", "google.com.eg", "google.com.sa", "google.co.th", "bbc.com",
            "youth.cn", "savefrom.net", "amazon.in", "gmw.cn", "google.com.ar", "bbc.co.uk", "nytimes.com",
            "rakuten.co.jp", "nicovideo.jp", "espn.com", "cnn.com", "craigslist.org", "xvideos.com",
            "booking.com", "google.nl", "ebay.co.uk", "uol.com.br", "walmart.com", "dailymail.co.uk",
            "globo.com", "avito.ru", "google.com.vn", "google.com.co", "google.com.ph", "Google Ukraine",
            "redtube.com", "doubleclick.net", "xnxx.com", "samsung.com", "accuweather.com", "googleadservices.com",
            "googleweblight.com", "kat.cr", "onet.pl", "answers.yahoo.com", "news.yahoo.co.jp", "news.google.com", "Bit.ly"));
    /**
     * Domain pool that getTopDestinationSites and getSimilarSites shuffle in place for their
     * generated lists; getTopDestinationSites works on this same list object, not a copy.
     */
    public static final List<String> SAMPLE_B_URLS = new ArrayList<>(Arrays.asList("google.com", "youtube.com", "facebook.com",
            "baidu.com", "wikipedia.org", "yahoo.com", "google.co.in", "amazon.com", "qq.com", "google.co.jp",
            "live.com", "taobao.com", "vk.com", "twitter.com", "instagram.com", "hao123.com", "sohu.com",
            "sina.com.cn", "reddit.com", "google.de", "linkedin.com", "tmall.com", "yahoo.co.jp", "weibo.com",
            "google.fr", "360.cn", "google.co.uk", "google.ru", "google.com.br", "yandex.ru", "ebay.com", "bing.com",
            "msn.com", "google.it", "soso.com", "t.co", "wordpress.com", "google.es", "microsoft.com", "tumblr.com",
            "aliexpress.com", "blogspot.com", "netflix.com", "amazon.co.jp", "ok.ru", "google.com.hk", "stackoverflow.com",
            "google.ca", "google.com.mx", "imgur.com", "pornhub.com", "apple.com", "Naver.com", "mail.ru", "imdb.com",
            "popads.net", "onclickads.net", "office.com", "google.co.kr", "github.com", "pinterest.com", "paypal.com",
            "tianya.cn", "google.com.tw", "google.com.tr", "google.com.au", "diply.com"));

    /**
     * Pool for the sample data of getSocialReferrals. Each entry is written as a page and then
     * goes through the same normalizeDomainName and merge step as real data, so entries that
     * normalize to one name would be merged.
     */
    public static final List<String> SAMPLE_SOCIALS = new ArrayList<>(Arrays.asList("facebook.com", "youtube.com", "twitter.com",
                                "plus.google.com", "instagram.com", "web.whatsapp.com"));
    /**
     * Pool for the sample data of getTopPublishers. The publisher loop stops at the first domain
     * that contains a slash; none of these do, so only the limit cuts the generated list.
     */
    public static final List<String> SAMPLE_PUBLISHERS = new ArrayList<>(Arrays.asList("youtube.com", "go.mail.ru", "shink.th", "btnativedirect.com", "vk.com",
                                    "facebook", "slicedeals.net", "cacingnaga.com", "speedtest.net", "yahoo.com", "nymag.com"));
    /**
     * Pool for the sample data of getTopAdNetworks, shuffled in place on every token-less call
     * before shares are assigned in the new order.
     */
    public static final List<String> SAMPLE_ADNETWORKS = new ArrayList<>(Arrays.asList("Outbrain", "Google Display Network", "LookSmart",
                    "Adk2", "Adf.ly", "AdSupply", "Taboola", "VCommission", "Aedgency", "Adcash", "Gravity", "Ad4Game", "RevenueHits",
                    "Voluum", "Criteo", "DirectREV", "sh.st", "Adplex Media", "Wi Get Media", "exoClick", "Zedo", "Yahoo Display Ads",
                    "LinkTrust", "Mediahub", "POPMOG", "Tribalfusion", "Matomy", "Bidvertiser", "Convert Media", "Conversant Media",
                    "Traffic Holder", "Microsoft adCenter", "Media.net", "HSTP Network", "PopCash", "Epom Adserver", "Ad6 Media",
                    "MGID", "Sekindo", "adfoc.us", "Clickadu"));
    /**
     * Single-letter entries give a five-way uniform pick when passed to randValueInList.
     *
     * Shared and mutable: each sample-data call to getSubDomains shuffles this list in place, so
     * the order carries over between calls.
     */
    public static final List<String> SAMPLE_SUBDOMAINS = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));
    /**
     * Terms for generated organic keyword data, read by getOrganicKeywords and
     * getOrganicKeywordsDeprecated. Both shuffle it in place and stop building rows once the
     * requested count is reached, so only the first entries after each shuffle appear in a
     * response.
     */
    public static final List<String> SAMPLE_ORGANIC_KEYWORDS = new ArrayList<>(Arrays.asList("comcast", "ovguide", "driving directions",
            "love", "irs.gov", "mutual funds", "anime", "huffington post", "wikileaks", "jobs", "dogpile search spy",
            "upshorts", "omegle", "southern charms", "walgreens", "lisa ann", "mila kunis", "wells fargo", "lil amber",
            "video one", "f", "fakku", "kindle", "royal wedding", "realtor.com", "hamster", "rockettube", "pof", "cnn news",
            "people search", "foxnews", "dish network", "linkedin", "jcpenney", "food network", "homemade videos", "bbc", "att.net",
            "apple", "ls land underground", "juggworld", "brooke burke", "chase.com", "pirate bay", "cuckold", "motherless.com",
            "besplatni strani filmovi za gledanje sa prevodom", "continental airlines", "jessica biel", "overstock.com",
            "kidscorner.com", "ask", "coupons", "casey anthony", "movie trailers", "vida guerra", "christmas around the world",
            "foxnews.com", "dreammovies", "noaa", "book clubs", "_google_monitor_query_%20or%20hotels", "sports", "hot nurse",
            "japanese beauties", "denise milani", "youp", "beach", "pizza hut", "you tube videos", "wal mart", "panties",
            "backpage.com", "gmail login", "spring break", "milena velba", "aff", "kelly brook", "camfuze", "women",
            "big mouthfuls", "kos farsi", "booty", "ticketmaster", "bree olsen", "fedex", "filmpro.networktvonline.info",
            "babyshivid", "extremetube", "loveletter.com", "youtube music videos", "manhunt", "airline tickets", "pogo",
            "direct tv", "eusurf.girardmediagroup.com", "at&t", "best places to live", "accuweather", "milkmans book",
            "loli", "my free cams", "photobucket", "currency converter", "dark collection", "advance auto parts", "maxim", "amtrak",
            "ashley madison", "massage", "britney spears", "sublime directory com", "thong", "www.hotmail.com", "ptsc gallery",
            "hurricane katia", "black friday ads", "yahoo finance", "webmd", "hotmail email", "shoes", "metacafe", "tubestack",
            "preteez model", "fuq", "unclaimed money", "amanda knox", "fantasti.cc", "national weather service", "tattoo designs",
            "miniclip", "craiglist com", "big", "breaking news", "menards", "indeed.com", "orbitz", "used textbooks", "tube trooper",
            "amateur", "xshare", "steve jobs", "tattoos", "ace hardware", "free games", "people", "search", "anne hathaway",
            "alexis texas", "jennifer love hewitt", "amazon com", "jenny mccarthy", "blonde", "us airways", "mature women",
            "pizza coupons", "wife", "daily horoscope", "vanessa hudgens", "msn hotmail", "taylor swift", "www.lobby.com",
            "webcrawler", "tv guide", "dictionary.com", "stories", "priceless", "paris hilton", "admin", "weight loss", "ebay uk",
            "4chan", "social security administration", "huge", "strani filmovi sa prijevodom online", "angels ukrainian",
            "people magazine", "infospacegames.com", "nfl.com", "www.aol.com", "neighbor affair", "tori black", "music downloads",
            "frontier airlines", "pamela anderson", "home", "product recalls", "webkinz", "wwe wrestlemania", "brazilian beauties",
            "stock quotes", "fitness", "car", "soccer", "craiglist", "office max", "engagement rings", "sprint", "birthdays", "g",
            "orient beach", "abc news", "trish stratus", "ford", "purenudism", "wifetube", "ebooks", "sasha grey", "1", "att",
            "zillow", "alyssa milano", "breast", "grocery coupons", "song lyrics", "emma watson fakes", "mga tulang pambata",
            "jennifer walcott", "nascar", "google translate", "zodiac", "round and brown", "travel", "autotrader", "jenna jameson",
            "weather underground", "sarah palin", "reverse phone lookup", "enterprise car rental", "b", "expedia.com", "web md",
            "ipod", "reverse lookup", "www.youtube.com", "kir to kos", "football", "cnet", "nifty archive", "you por n", "christmas",
            "18", "ls mag", "sears.com", "american express", "kate middleton", "singles", "internet", "mail.com", "miranda cosgrove"));
    /**
     * Terms for generated paid keyword data, shuffled in place by getPaidKeywords and
     * getPaidKeywordsDeprecated; as with the organic pool, only the first entries after each
     * shuffle are used.
     */
    public static final List<String> SAMPLE_PAID_KEYWORDS = new ArrayList<>(Arrays.asList("hotels", "facebook", "youtube",
            "craigslist", "facebook login", "aquarius", "google", "ebay", "yahoo", "yahoo mail", "gmail", "hotmail",
            "mapquest", "you tube", "amazon", "facebook.com", "google maps", "walmart", "yahoo.com", "home depot",
            "hotmail.com", "pthc", "msn", "backpage", "amazon.com", "netflix", "aol", "weather", "cnn", "lowes", "aol.com",
            "best buy", "dogpile", "google.com", "target", "cars", "google search", "espn", "wikipedia", "hot", "fox news",
            "ls island", "sears", "nudist", "ebay.com", "bing", "gmail.com", "white pages", "craigs list", "youtube.com",
            "southwest airlines", "peachtree accounting currper", "drudge report", "www.facebook.com", "youtube videos",
            "verizon wireless", "craigslist.com", "jebanje matorke", "weather channel", "weather.com", "plenty of fish",
            "dictionary", "ls dreams", "kim kardashian", "comcast.net", "motherless", "occupation of america", "msn.com",
            "personal-site-one.example", "teeny angels", "personal-site-two.example", "personal-site-three.example", "news",
            "personal-site-four.example", "girls", "msnbc", "imdb", "walmart.com", "hulu", "por hub", "egotastic", "virgo",
            "bikini", "cancer", "leo", "myspace", "carmen electra", "google earth", "hotmail sign in", "v for victory",
            "bank of america", "yellow pages", "naturism", "scorpio", "index.htm", "taurus", "bed bath and beyond", "maps",
            "aries", "miley cyrus", "test", "costco", "pisces", "oops", "free galleries", "astrology", "nudism", "beeg",
            "met art", "altavista", "libra", "search engines", "tube", "gemini", "kohls", "usps", "break ground square feet",
            "jessica alba", "mature", "drudge", "sams club", "paypal", "games", "capricorn", "the hunsyellow pages", "dogs",
            "lolicon", "ls magazine", "delta airlines", "hurricane tracker", "map quest", "tmz", "a", "www.yahoo.com", "sagittarius",
            "babes", "dancing with the stars", "jennifer aniston", "facebook login page", "itunes", "gmail sign in", "empflix",
            "imgsrc", "lindsay lohan", "elephant tube", "amazon books", "sandra model", "nfl", "google images", "ask.com",
            "auto trader", "imgsrc ru", "free", "rss", "ups tracking", "aol mail", "skype", "expedia", "firefox", "ebay motors",
            "verizon", "dog", "youtube broadcast yourself", "flickr", "office depot", "jessica simpson", "american airlines",
            "travelocity", "watch tv online", "gardening tools", "imgsrc.ru", "{website", "kmart", "scarlett johansson",
            "cabelas", "kelly blue book", "chatroulette", "twitter", "radio shack", "staples", "yahoomail", "face book", "irs",
            "qvc", "movies", "pandora", "megan fox", "kristen s archives", "www.google.com", "dans movies", "online games",
            "cheap airline tickets", "203.0.113.22 forum index.php", "allergies", "bbc news", "united airlines", "cnn.com",
            "x videos", "dailymotion", "naturist", "halloween costumes", "girl", "weather forecast", "easter baskets", "avizoon",
            "barnes and noble", "preteensexpics", "mortgage calculator", "dogpile.com", "autozone", "plentyoffish", "videos",
            "asian", "lingerie", "american idol", "music", "katy perry", "ups", "emma watson", "chase", "funny", "macys",
            "facebook log in", "topless", "mapquest.com", "pic hunter", "funny videos", "lucy pinder", "storm tracker", "nifty",
            "mississippi flooding", "match.com", "angelina jolie", "target.com", "insider trading", "bibcam", "victoria justice fakes",
            "harbor freight", "mujeres eyaculando", "breasts", "lowes home improvement", "ipad", "cats", "ikea", "toys r us", "busty",
            "justin bieber", "search engine list", "youporon", "natalie portman"));

    /**
     * Type strings that the private visits, duration, pages-per-visit and bounce-rate helpers
     * compare against with equals. The public wrappers pass the same text as literals, so any
     * change here must match those literals too.
     */
    public static final String DESKTOP_MOBILE = "desktop_mobile";
    public static final String DESKTOP = "desktop";
    public static final String MOBILE = "mobile";



    /**
     * Country code that matches the country=th parameter most URL builders append as a literal and
     * the value written into generated meta; getSimilarSites takes its country from the criteria
     * instead.
     */
    public static final String COUNTRY = "th";
    /**
     * Bounds passed to randLong for the fake ranks built when no token is set.
     */
    // Ranges used for generated data when no API key is set
    public static final Integer MIN_RANK = 1;
    /**
     * Upper bound for generated ranks. randLong never returns its max, so fake ranks run from 1 to
     * 9999.
     */
    public static final Integer MAX_RANK = 10000;
    /**
     * Bounds for generated visit and unique-visitor counts in getTotalVisits_granularity; the
     * values are drawn as doubles, so they are not whole numbers.
     */
    public static final Integer MIN_VISIT = 10000;
    public static final Integer MAX_VISIT = 100000000;
    /**
     * Bounds for generated average visit durations in getAvgVisitDuration_granularity, drawn as
     * doubles from 100 up to 10000.
     */
    public static final Integer MIN_TIME_DURATION = 100;
    public static final Integer MAX_TIME_DURATION = 10000;
    /**
     * Bounds for generated pages-per-visit values, drawn as doubles from 1 up to 100.
     */
    public static final Integer MIN_PAGE = 1;
    public static final Integer MAX_PAGE = 100;
    /**
     * Bounds passed to randDouble for generated referral shares.
     *
     * Bounds for generated sample values, given in whole percents and divided by 100 when used.
     * Shares and visits stay within 0 to 100, and changes within -10 to 10.
     *
     * These are the bounds passed to randDouble when sample data is generated without a token; the
     * real API responses are not limited by them.
     */
    public static final Integer MIN_PERCENT = 0; // percent
    public static final Integer MAX_PERCENT = 100; // percent
    public static final Integer MIN_PERCENT_CHANGE = -10; // percent
    public static final Integer MAX_PERCENT_CHANGE = 10; // percent

    /**
     * Bounds for the organic and paid amounts in the sample series of getTrafficSources; paid
     * amounts start at 0, so a row's paid share can be very small next to its organic share.
     */
    public static final Integer MIN_ORGANIC = 10000;
    public static final Integer MAX_ORGANIC = 100000000;
    public static final Integer MIN_PAID = 0;
    public static final Integer MAX_PAID = 10000;
    /**
     * Bounds for the volume and cpc fields of generated rows in getOrganicKeywords and
     * getPaidKeywords. cpc is drawn as a double from 0 up to 3 and is not divided.
     */
    public static final Integer MIN_KEYWORD_VOLUME = 1000000;
    public static final Integer MAX_KEYWORD_VOLUME = 100000000;
    public static final Integer MIN_KEYWORD_CPC = 0;
    public static final Integer MAX_KEYWORD_CPC = 3;

    /**
     * Bounds for the random rating of each mocked app, so ratings lie from 3 up to but not
     * including 5.
     */
    public static final Integer MIN_RATING = 3;
    public static final Integer MAX_RATING = 5;

    /**
     * Connect timeout in milliseconds and TCP port that getAlsoVisitedWebsites and getSimilarSites
     * pass to pingHost when checking that a listed domain answers.
     */
    public static final Integer PING_TIMEOUT = 1000;
    public static final Integer PING_PORT = 80;

    /**
     * Multipliers that cap how many raw rows a list method reads. With a limit of 5,
     * getSocialReferrals reads at most 15 rows, and the also-visited and similar-site methods ping
     * at most 15 domains.
     */
    public static final Integer MERGE_DOMAIN_EXTEND_LIMIT = 3;
    public static final Integer ALSO_VISITED_SITE_EXTEND_LIMIT = 3;
    public static final Integer SIMILAR_SITE_EXTEND_LIMIT = 3;


    /**
     * Stores that getSiteRelatedApps walks in this order. Each name is sent as the Store parameter
     * and, lowercased with _related_apps appended, becomes that store's key in the result.
     */
    public static final List<String> APPSTORES = new ArrayList<>(Arrays.asList("Google", "Apple"));


    /**
     * This field is static, so every driver instance shares one map, and each constructor calls
     * generateMockedApps on it.
     *
     * Shared by every instance and rebuilt by generateMockedApps. The token-less paths read it
     * directly, so it must be filled before such a call.
     */
    public static Map<String, JSONObject> APPS;


    /**
     * Leaves token null, so every call on this instance returns generated data. It still rebuilds
     * the shared APPS map, which rerolls the mock categories and ratings seen by every other
     * instance.
     */
    public SimilarWebDriver(){
        generateMockedApps();
        this.debugMode = false;
    }

    /**
     * Sets the token before the mock catalogue is rebuilt. A null or empty token still selects the
     * generated-data paths, since every method tests the token at call time.
     */
    public SimilarWebDriver(String token){
        setToken(token);
        generateMockedApps();
        this.debugMode = false;
    }

    /**
     * Also replaces the base URL. The methods append paths that start with a slash, so the value
     * given here is used as a prefix exactly as passed.
     */
    public SimilarWebDriver(String token, String apiUrl){
        setToken(token);
        setApiUrl(apiUrl);
        generateMockedApps();
        this.debugMode = false;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getToken() {
        return token;
    }

    /**
     * Takes effect on the next call. No method caches the mode, so switching between a token and
     * none changes behaviour immediately.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Passing null makes the next call throw a NullPointerException when the debug check unboxes
     * the value.
     */
    public void setDebugMode(Boolean debugMode) {
        this.debugMode = debugMode;
    }


    /**
     * Compares two string lists element by element, in order. Two nulls count as equal and one
     * null as unequal, so a date that could not be split on a dash never matches a split one. The
     * series methods use it to test whether an entry's [year, month] equals the month before the
     * start; the parts are compared as text, so "03" does not equal "3".
     */
    public Boolean equalLists(List<String> first, List<String> second){
        if(first == null && second == null)
            return true;
        // The size check is only reached when both lists are non-null, because the earlier tests
        // catch every null case first.
        if((first == null && second != null) || (first != null && second == null)
                || (first.size() != second.size()))
            return false;
        // element-wise comparison in list order
        return new ArrayList<>(first).equals(new ArrayList<>(second));
    }

    /**
     * Returns a uniformly chosen element, or the empty string for a null or empty list, so callers
     * always get a non-null value. A new Random is created on each call.
     */
    public static String randValueInList(List<String> list){
        if(list == null || list.isEmpty())
            return "";
        return list.get(new Random().nextInt(list.size()));
    }
    /**
     * Both ends are inclusive: randInt(1, 3) returns 1, 2 or 3, because nextInt receives the span
     * plus one.
     */
    public static int randInt(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }
    /**
     * Scales Math.random into the gap between the bounds and truncates, so the result runs from
     * min up to but not including max: randLong(1, 10000) yields 1 to 9999. The gap itself is
     * computed in int before the cast.
     */
    public static long randLong(int min, int max) {
        return (long)min + (long)(Math.random() * (max - min));
    }
    /**
     * Uniform double from min inclusive to max exclusive. Callers divide by 100 when the bounds
     * are whole percents, so randDouble(0, 100) / 100 lands in [0, 1).
     */
    public static double randDouble(int min, int max){
        return min + (max - min) * (new Random()).nextDouble();
    }

	/**
	 * Returns the monthly global-rank series for the criteria's domain with global_rank_avg and
	 * global_rank_latest added, plus global_rank_change and global_rank_percent_change when a
	 * consecutive pair of entries both carry a rank. API and generated responses go through the
	 * same summary step, so both lose the front month when the first entry falls in it. Date-range
	 * retries change the caller's criteria, and the change remains after the call returns.
	 */
	public String getGlobalRank(SimilarWebCriteria scriteria) throws Exception {
		// No country parameter is added, so the API is asked for the worldwide rank; the generated
		// meta says world to match.
		String url = apiUrl + "/v1/website/";
		// 1.domain
		String domainName = SimilarWebCriteria.normalizeDomainName(scriteria.getDomainName());
		url += domainName;
		url += "/global-rank/global-rank";
		url += "?api_key=" + token;

		// 2.start_date
		Long since = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily")), (scriteria.getOffsetSinceMonth() - 1));
		String startDate = SimilarWebCriteria.normalizeDate(since, "yyyy-MM-dd");
		url += "&start_date=" + startDate;

		// 3.end_date
		Long until = SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(scriteria.getUntil(), "daily"), -30);
		String endDate = SimilarWebCriteria.normalizeDate(until, "yyyy-MM-dd");
		url += "&end_date=" + endDate;

		// 4.main_domain_only
		Boolean mainDomainOnly = scriteria.getMainDomainOnly();
		// Boolean concatenation writes true, false or null into the URL.
		url += "&main_domain_only=" + mainDomainOnly;

		// Replaces the exact api_key=token text, so the key is not printed. With no token the
		// generated branch runs and no request is sent, so the printed URL only shows what would
		// have been asked.
		if (debugMode) {
			// hide the API key
			System.out.println((token != null && !token.isEmpty()) ? url.replace("api_key=" + token, "api_key=****") : url);
		}

		// API call
		JSONObject jResponse = null;

		// Null and empty both select the generated path; a token of spaces counts as set and is
		// sent.
		Boolean isSimilarWebTokenUsed = (token != null && !token.isEmpty());

		if (isSimilarWebTokenUsed) {
			HttpResponse<JsonNode> resp;
			try {
				// One blocking GET per attempt. Unirest parses the body as JSON and getObject
				// returns it as an object, so a body that is a JSON array is not expected here.
				resp = Unirest.get(url).header("accept", "application/json").asJson();
				jResponse = resp.getBody().getObject();

				if (debugMode) {
					System.out.println(jResponse);
				}

				// Three error shapes are checked in turn: meta.status "error" with
				// meta.error_message, error.message, and Error.Message. In each, a message
				// containing "data not found" or "no data" is ignored and the body goes on to the
				// summary step unchanged, with whatever series it carries.
				if (jResponse.has("meta")) {
					JSONObject meta = jResponse.getJSONObject("meta");
					if (meta.has("status")) {
						String status = meta.getString("status");
						if (status.toLowerCase().equals("error") && meta.has("error_message")) {
							String errorMessage = meta.getString("error_message");
							if (!(errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data"))) {
								// A date-range error raises the shared offset by one and calls
								// this method again with the same criteria. Once the offset
								// reaches N_LIMIT_MONTH, control falls through to the throw. Each
								// retry sends a new request whose start is one month later.
								if (errorMessage.toLowerCase().contains("dates not in range")) {
									scriteria.setOffsetSinceMonth(scriteria.getOffsetSinceMonth() + 1);
									if (scriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
										// try to get data again
										return getGlobalRank(scriteria);
									}
								}
								// Any other error text becomes a plain Exception carrying the
								// API's message.
								throw new Exception(errorMessage);
							}
						}
					}
				}
				// Same handling for a lower-case error object that carries message.
				if (jResponse.has("error")) {
					JSONObject errorDetail = jResponse.getJSONObject("error");

					if (errorDetail.has("message")) {
						String errorMessage = errorDetail.getString("message");
						if (!(errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data"))) {
							if (errorMessage.toLowerCase().contains("dates not in range")) {
								scriteria.setOffsetSinceMonth(scriteria.getOffsetSinceMonth() + 1);
								if (scriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									// try to get data again
									return getGlobalRank(scriteria);
								}
							}
							throw new Exception(errorMessage);
						}
					}
				}
				// Same handling for the capitalised Error and Message keys.
				if (jResponse.has("Error")) {
					JSONObject errorDetail = jResponse.getJSONObject("Error");

					if (errorDetail.has("Message")) {
						String errorMessage = errorDetail.getString("Message");
						if (!(errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data"))) {
							if (errorMessage.toLowerCase().contains("dates not in range")) {
								scriteria.setOffsetSinceMonth(scriteria.getOffsetSinceMonth() + 1);
								if (scriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									// try to get data again
									return getGlobalRank(scriteria);
								}
							}
							throw new Exception(errorMessage);
						}
					}
				}

			} catch (UnirestException ue) {
				// Transport and parse failures lose their type and are rethrown as a plain
				// Exception with the same message.
				throw new Exception(ue.getMessage());
			}
		} else {
			// return fake rank
			jResponse = new JSONObject();
			JSONObject metaJson = null;
			JSONObject requestJson = null;
			JSONArray aGlobalRank = null;

			// 1.meta
			metaJson = new JSONObject();

			requestJson = new JSONObject();
			requestJson.put("domain", domainName);
			// The generated request echoes the criteria's own since and until days, not the
			// shifted start and end written into the URL.
			requestJson.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily"),
					"yyyy-MM-dd"));
			requestJson.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(scriteria.getUntil(), "daily"), "yyyy-MM-dd"));
			requestJson.put("country", "world");

			metaJson.put("request", requestJson);
			metaJson.put("status", "Success");
			metaJson.put("last_updated", endDate);
			jResponse.put("meta", metaJson);

			// 2.global_rank
			aGlobalRank = new JSONArray();

			// Starts one month before since, mirroring the early start sent to the API, and steps
			// one month at a time up to the until month. With since in March and until in May it
			// yields four entries, February to May, dated yyyy-MM.
			for (Long d = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily"), -1); d <= SimilarWebCriteria.getTimely(scriteria.getUntil(),
					"monthly"); d = SimilarWebCriteria.adjustMonth(d, 1)) {
				JSONObject jRank = new JSONObject();
				jRank.put("date", SimilarWebCriteria.normalizeDate(d, "yyyy-MM"));
				jRank.put("global_rank", randLong(MIN_RANK, MAX_RANK));
				aGlobalRank.put(aGlobalRank.length(), jRank);
			}

			jResponse.put("global_rank", aGlobalRank);

		}

		// compute average value
		/*
		 * global_rank_avg = sum of ranks / number of months
		 * global_rank_change = global_rank(next month) - global_rank(current month),
		 * taken from the last pair of months
		 * global_rank_latest = global_rank(latest month)
		 * global_rank_percent_change = global_rank_change / global_rank(current month)
		 * 
		 * Note: the extra month before the start date is left out
		 */
		if (jResponse.has("global_rank")) {
			// A global_rank that cannot be read as an array is treated as empty. The response then
			// gets an average of 0, and no latest key, because org.json removes a key that is put
			// with a null value.
			JSONArray aGlobalRank = null;

			try {
				aGlobalRank = jResponse.getJSONArray("global_rank");

				if (aGlobalRank == null) {
					aGlobalRank = new JSONArray();
				}
			} catch (Exception e) {
				aGlobalRank = new JSONArray();
			}

			// sum stays a Long, so the average below is integer division that truncates: ranks 3
			// and 4 average to 3.
			Long sum = 0L;
			Long latest = null;
			Long change = null;
			Double percentChange = null;

			// Becomes true once an entry's year and month equal the month before the valid since.
			// Only index 0 can be left out of the sum by it, because the sum test lets every later
			// index through.
			Boolean hasExtraMonthFront = false;
			Integer rankSize = aGlobalRank.length();
			// Each pass may add to the sum, overwrites change with the pair that starts here and,
			// on the last entry, records latest.
			for (int i = 0; i < rankSize; i++) {
				JSONObject jRank = aGlobalRank.getJSONObject(i);

				String date = null;
				if (jRank.has("date")) {
					date = jRank.getString("date");
				}

				// detect non-full month in start date
				if (startDate != null && date != null) {
					List<String> frontMonthParts = null;
					// The front month is recomputed from the criteria for every entry. It does not
					// use offsetSinceMonth, so after retries it is still the month before the
					// original valid since.
					if (startDate.contains("-")) {
						Long frontMonth = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily")), -1);
						String[] parts = SimilarWebCriteria.normalizeDate(frontMonth, "yyyy-MM-dd").split("-");
						frontMonthParts = new ArrayList<>(Arrays.asList(parts));
					}
					// Splitting yyyy-MM-dd gives three parts; dropping the day leaves year and
					// month to compare with entries dated yyyy-MM.
					if (frontMonthParts != null && frontMonthParts.size() > 2) {
						// remove last (day) value
						frontMonthParts.remove(frontMonthParts.size() - 1);
					}

					ArrayList<String> dateParts = null;
					// A date without a dash leaves dateParts null, which equalLists never matches
					// to the front month.
					if (date.contains("-")) {
						String[] parts = date.split("-");
						dateParts = new ArrayList<String>(Arrays.asList(parts));
					}

					if (equalLists(frontMonthParts, dateParts)) {
						hasExtraMonthFront = true;
					}
				}

				if (jRank.has("global_rank")) {
					Long rank = 0L;
					// A rank that cannot be read as a long counts as 0 and still takes part in the
					// sum and the change.
					try {
						rank = jRank.getLong("global_rank");
					} catch (Exception e) {
						// ignore error
					}

					// if not use first month then include it
					if (!hasExtraMonthFront || i > 0 || rankSize < 2) {
						sum += rank;
					}

					// change and percentChange are overwritten by each pair, so the last pair
					// wins: 400 then 300 leaves change -100 and percentChange -0.25.
					if (i < (rankSize - 1)) {
						// get next month
						JSONObject jNxtRank = aGlobalRank.getJSONObject(i + 1);
						if (jNxtRank.has("global_rank")) {
							Long nxtRank = 0L;
							try {
								nxtRank = jNxtRank.getLong("global_rank");
							} catch (Exception e) {
								// ignore error
							}

							// next month - current month
							change = nxtRank - rank;

							// A zero current rank leaves percentChange as an earlier pair set it,
							// or null if none did.
							if (rank != 0) {
								percentChange = (double) change / (double) rank;
							}
						}
					} else {
						// latest is set only for the last entry, and only when that entry carries
						// global_rank.
						latest = rank;
					}
				}
			}

			// The first entry is removed only when the flag was set; after that rankSize counts
			// the remaining months, so the example gives 700 / 2 = 350.
			if (rankSize > 0) {
				if (hasExtraMonthFront) {
					// remove first month from rank array
					aGlobalRank.remove(0);
					jResponse.put("global_rank", aGlobalRank);
					rankSize--;
				}

				// compute average
				if (rankSize > 0) {
					sum = sum / rankSize;
				}
			}

			// global_rank_avg is always written; latest and the change fields appear only when
			// they were set.
			jResponse.put("global_rank_avg", sum);
			jResponse.put("global_rank_latest", latest);
			if (change != null) {
				jResponse.put("global_rank_change", change);
			}
			if (percentChange != null) {
				jResponse.put("global_rank_percent_change", percentChange);
			}
		}

		return jResponse.toString();
	}

	/**
	 * Same flow as getGlobalRank for the country-rank endpoint with country th, writing
	 * country_rank_avg, country_rank_latest and the change fields. Ranks are read as doubles and
	 * truncated to long, so a value of 12.7 counts as 12.
	 */
	public String getCountryRank(SimilarWebCriteria scriteria) throws Exception {
		String url = apiUrl + "/v1/website/";
		// 1.domain
		String domainName = SimilarWebCriteria.normalizeDomainName(scriteria.getDomainName());
		url += domainName;
		url += "/country-rank/country-rank";
		url += "?api_key=" + token;

		// 2.start_date
		Long since = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily")), (scriteria.getOffsetSinceMonth() - 1));
		String startDate = SimilarWebCriteria.normalizeDate(since, "yyyy-MM-dd");
		url += "&start_date=" + startDate;

		// 3.end_date
		Long until = SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(scriteria.getUntil(), "daily"), -30);
		String endDate = SimilarWebCriteria.normalizeDate(until, "yyyy-MM-dd");
		url += "&end_date=" + endDate;

		// 4.main_domain_only
		Boolean mainDomainOnly = scriteria.getMainDomainOnly();
		url += "&main_domain_only=" + mainDomainOnly;

		// 5.COUNTRY: fix code = Thai
		url += "&country=th";

		if (debugMode) {
			// hide the API key
			System.out.println((token != null && !token.isEmpty()) ? url.replace("api_key=" + token, "api_key=****") : url);
		}

		// API call
		JSONObject jResponse = null;

		Boolean isSimilarWebTokenUsed = (token != null && !token.isEmpty());

		if (isSimilarWebTokenUsed) {
			HttpResponse<JsonNode> resp;
			try {
				resp = Unirest.get(url).header("accept", "application/json").asJson();
				jResponse = resp.getBody().getObject();

				if (debugMode) {
					System.out.println(jResponse);
				}

				// Same three-shape error check as getGlobalRank; a date-range retry calls this
				// method again with the raised offset.
				if (jResponse.has("meta")) {
					JSONObject meta = jResponse.getJSONObject("meta");
					if (meta.has("status")) {
						String status = meta.getString("status");
						if (status.toLowerCase().equals("error") && meta.has("error_message")) {
							String errorMessage = meta.getString("error_message");
							if (!(errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data"))) {
								if (errorMessage.toLowerCase().contains("dates not in range")) {
									scriteria.setOffsetSinceMonth(scriteria.getOffsetSinceMonth() + 1);
									if (scriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
										// try to get data again
										return getCountryRank(scriteria);
									}
								}
								throw new Exception(errorMessage);
							}
						}
					}
				}
				if (jResponse.has("error")) {
					JSONObject errorDetail = jResponse.getJSONObject("error");

					if (errorDetail.has("message")) {
						String errorMessage = errorDetail.getString("message");
						if (!(errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data"))) {
							if (errorMessage.toLowerCase().contains("dates not in range")) {
								scriteria.setOffsetSinceMonth(scriteria.getOffsetSinceMonth() + 1);
								if (scriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									// try to get data again
									return getCountryRank(scriteria);
								}
							}
							throw new Exception(errorMessage);
						}
					}
				}
				if (jResponse.has("Error")) {
					JSONObject errorDetail = jResponse.getJSONObject("Error");

					if (errorDetail.has("Message")) {
						String errorMessage = errorDetail.getString("Message");
						if (!(errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data"))) {
							if (errorMessage.toLowerCase().contains("dates not in range")) {
								scriteria.setOffsetSinceMonth(scriteria.getOffsetSinceMonth() + 1);
								if (scriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									// try to get data again
									return getCountryRank(scriteria);
								}
							}
							throw new Exception(errorMessage);
						}
					}
				}

			} catch (UnirestException ue) {
				throw new Exception(ue.getMessage());
			}
		} else {
			// return fake rank
			jResponse = new JSONObject();
			JSONObject metaJson = null;
			JSONObject requestJson = null;
			JSONArray aCountryRank = null;

			// 1.meta
			metaJson = new JSONObject();

			requestJson = new JSONObject();
			requestJson.put("domain", domainName);
			requestJson.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily"),
					"yyyy-MM-dd"));
			requestJson.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(scriteria.getUntil(), "daily"), "yyyy-MM-dd"));
			// The generated meta reports country th to match the URL sent in the token path.
			requestJson.put("country", "th");

			metaJson.put("request", requestJson);
			metaJson.put("status", "Success");
			metaJson.put("last_updated", endDate);
			jResponse.put("meta", metaJson);

			// 2.country_rank
			aCountryRank = new JSONArray();

			// Same month loop as the global-rank mock, writing country_rank values from 1 to 9999
			// instead.
			for (Long d = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily"), -1); d <= SimilarWebCriteria.getTimely(scriteria.getUntil(),
					"monthly"); d = SimilarWebCriteria.adjustMonth(d, 1)) {
				JSONObject jRank = new JSONObject();
				jRank.put("date", SimilarWebCriteria.normalizeDate(d, "yyyy-MM"));
				jRank.put("country_rank", randLong(MIN_RANK, MAX_RANK));
				aCountryRank.put(aCountryRank.length(), jRank);
			}

			jResponse.put("country_rank", aCountryRank);

		}

		// compute average value
		/*
		 * country_rank_avg = sum of ranks / number of months
		 * country_rank_change = country_rank(next month) - country_rank(current month),
		 * taken from the last pair of months
		 * country_rank_latest = country_rank(latest month)
		 * country_rank_percent_change = country_rank_change / country_rank(current month)
		 * 
		 * Note: the extra month before the start date is left out
		 */
		if (jResponse.has("country_rank")) {
			JSONArray aCountryRank = null;

			try {
				aCountryRank = jResponse.getJSONArray("country_rank");

				if (aCountryRank == null) {
					aCountryRank = new JSONArray();
				}
			} catch (Exception e) {
				aCountryRank = new JSONArray();
			}

			Long sum = 0L;
			Long latest = null;
			Long change = null;
			Double percentChange = null;

			Boolean hasExtraMonthFront = false;
			Integer rankSize = aCountryRank.length();
			for (int i = 0; i < rankSize; i++) {
				JSONObject jRank = aCountryRank.getJSONObject(i);

				String date = null;
				if (jRank.has("date")) {
					date = jRank.getString("date");
				}

				// detect non-full month in start date
				if (startDate != null && date != null) {
					List<String> frontMonthParts = null;
					if (startDate.contains("-")) {
						Long frontMonth = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(scriteria.getSince(), "daily")), -1);
						String[] parts = SimilarWebCriteria.normalizeDate(frontMonth, "yyyy-MM-dd").split("-");
						frontMonthParts = new ArrayList<>(Arrays.asList(parts));
					}
					if (frontMonthParts != null && frontMonthParts.size() > 2) {
						// remove last (day) value
						frontMonthParts.remove(frontMonthParts.size() - 1);
					}

					ArrayList<String> dateParts = null;
					if (date.contains("-")) {
						String[] parts = date.split("-");
						dateParts = new ArrayList<String>(Arrays.asList(parts));
					}

					if (equalLists(frontMonthParts, dateParts)) {
						hasExtraMonthFront = true;
					}
				}

				if (jRank.has("country_rank")) {
					Long rank = 0L;
					try {
						// Reading through a double accepts ranks sent as decimals; a failed read
						// leaves 0, which still counts in sum and change.
						rank = new Double(jRank.getDouble("country_rank")).longValue();
					} catch (Exception e) {
						// ignore error
					}

					// if not use first month then include it
					if (!hasExtraMonthFront || i > 0 || rankSize < 2) {
						sum += rank;
					}

					if (i < (rankSize - 1)) {
						// get next month
						JSONObject jNxtRank = aCountryRank.getJSONObject(i + 1);
						if (jNxtRank.has("country_rank")) {
							Long nxtRank = 0L;
							try {
								nxtRank = new Double(jNxtRank.getDouble("country_rank")).longValue();
							} catch (Exception e) {
								// ignore error
							}

							// next month - current month
							change = nxtRank - rank;

							if (rank != 0) {
								percentChange = (double) change / (double) rank;
							}
						}
					} else {
						latest = rank;
					}
				}
			}

			if (rankSize > 0) {
				if (hasExtraMonthFront) {
					// remove first month from rank array
					aCountryRank.remove(0);
					jResponse.put("country_rank", aCountryRank);
					rankSize--;
				}

				// compute average
				if (rankSize > 0) {
					// Integer division of the Long sum by the number of months left after the
					// front month is removed.
					sum = sum / rankSize;
				}
			}

			jResponse.put("country_rank_avg", sum);
			jResponse.put("country_rank_latest", latest);
			if (change != null) {
				jResponse.put("country_rank_change", change);
			}
			if (percentChange != null) {
				jResponse.put("country_rank_percent_change", percentChange);
			}
		}

		return jResponse.toString();
	}

	/**
	 * Returns the category-rank response with no summary step. Without a token it returns only a
	 * category, picked from CATEGORIES, and a rank from 1 to 9999, with no meta. The start is
	 * shifted by offsetSinceMonth months with no extra month before it, and the end is the until
	 * day itself, not thirty days earlier.
	 */
	public String getCategoryRank(SimilarWebCriteria criteria) throws Exception {
		String requestUrl = this.apiUrl + "/v1/website/";
		requestUrl += SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
		requestUrl += "/category-rank/category-rank?";
		requestUrl += "&api_key=" + this.token;
		// Offset 0 asks for the value from getValidSince itself; each date-range retry moves the
		// start one month later.
		requestUrl += "&start_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), 0 + criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
		requestUrl += "&end_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd");
		requestUrl += "&main_domain_only=" + criteria.getMainDomainOnly();
		requestUrl += "&country=th";

		if(this.debugMode)
			System.out.println(this.token != null && !this.token.isEmpty() ? requestUrl.replace(this.token, "***") : requestUrl);

		JSONObject res = null;
		// Token-less path: a two-field object, so callers of this method get no meta in that mode.
		if(this.token == null || this.token.isEmpty()) {
			res = new JSONObject();
			res.put("category", SimilarWebDriver.randValueInList(SimilarWebDriver.CATEGORIES));
			res.put("rank", SimilarWebDriver.randLong(SimilarWebDriver.MIN_RANK, SimilarWebDriver.MAX_RANK));
		}
		else {
			try {
				HttpResponse<JsonNode> jsonResponse = Unirest.get(requestUrl)
						.header("accept", "application/json").asJson();
				res = jsonResponse.getBody().getObject();
				if(this.debugMode) 
					System.out.println(res);
				// The same three error shapes as the rank methods, retrying with a raised offset
				// while it stays below N_LIMIT_MONTH.
				if(res.has("meta")) {
					JSONObject meta = res.getJSONObject("meta");
					if(meta.has("status") && meta.getString("status").toLowerCase().equals("error") && meta.has("error_message")) {
						String msg = meta.getString("error_message");
						if(!msg.toLowerCase().contains("data not found") && !msg.toLowerCase().contains("no data")) {
							if(msg.toLowerCase().contains("dates not in range")) {
								criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
								if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									return this.getCategoryRank(criteria);
								}
							}
							throw new Exception(msg);
						}
					}
				}
				if(res.has("error")) {
					JSONObject error = res.getJSONObject("error");
					if(error.has("message")) {
						String msg = error.getString("message");
						if(!msg.toLowerCase().contains("data not found") && !msg.toLowerCase().contains("no data")) {
							if(msg.toLowerCase().contains("dates not in range")) {
								criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
								if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									return this.getCategoryRank(criteria);
								}
							}
							throw new Exception(msg);
						}
					}
				}
				if(res.has("Error")) {
					JSONObject error = res.getJSONObject("Error");
					if(error.has("Message")) {
						String msg = error.getString("Message");
						if(!msg.toLowerCase().contains("data not found") && !msg.toLowerCase().contains("no data")) {
							if(msg.toLowerCase().contains("dates not in range")) {
								criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
								if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									return this.getCategoryRank(criteria);
								}
							}
							throw new Exception(msg);
						}
					}
				}

			} catch (UnirestException e) {
				throw new Exception (e.getMessage());
			}
		}

		// In the API path the body is returned as received, including any ignored no-data error.
		return res.toString();
	}
	
	/**
	 * Combined desktop and mobile traffic. percentageFormat true switches every variant to the
	 * unique-visitors endpoint and the unique_visitors key.
	 */
	public String getTotalVisitsTotal_granularity(SimilarWebCriteria criteria, Boolean percentageFormat) throws Exception {
		return this.getTotalVisits_granularity(criteria, "desktop_mobile", percentageFormat);
	}
	
	/**
	 * Desktop-only visits, sent to v1 traffic-and-engagement.
	 */
	public String getTotalVisitsDesktop_granularity(SimilarWebCriteria criteria, Boolean percentageFormat) throws Exception {
		return this.getTotalVisits_granularity(criteria, "desktop", percentageFormat);
	}

	/**
	 * Mobile web visits, sent to the v2 mobile-web path.
	 */
	public String getTotalVisitsMobile_granularity(SimilarWebCriteria criteria, Boolean percentageFormat) throws Exception {
		return this.getTotalVisits_granularity(criteria, "mobile", percentageFormat);
	}
	/**
	 * Deprecated alias that asks for desktop visits, the same as
	 * getTotalVisitsDesktop_granularity.
	 */
	@Deprecated
	public String getTotalVisits_granularity(SimilarWebCriteria criteria, Boolean percentageFormat) throws Exception {
		return this.getTotalVisits_granularity(criteria, "desktop", percentageFormat);
	}
	
	/**
	 * @param type ==> [desktop_mobile, desktop, mobile]
	 */
	private String getTotalVisits_granularity(SimilarWebCriteria criteria, String type, Boolean percentageFormat) throws Exception {
		// Picks the API version by type: v1 for desktop_mobile and desktop, v2 for mobile. Any
		// other type string adds neither a version nor a metric path.
		String requestUrl = this.apiUrl;
		if(type.equals("desktop_mobile")) {
			requestUrl += "/v1/";
		} else if(type.equals("desktop")) {
			requestUrl += "/v1/";
		} else if(type.equals("mobile")) {
			requestUrl += "/v2/";
		}
		requestUrl += "website/";
		String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
		requestUrl += domainName;
		// percentageFormat replaces the metric path with the unique-visitors endpoint for every
		// type and, below, renames the series key from visits to unique_visitors.
		if(percentageFormat) {
			requestUrl += "/unique-visitors/desktop_mau";
		} else {
			if(type.equals("desktop_mobile")) {
				requestUrl += "/total-traffic-and-engagement/";
			} else if(type.equals("desktop")) {
				requestUrl += "/traffic-and-engagement/";
			} else if(type.equals("mobile")) {
				requestUrl += "/mobile-web/";
			}
			requestUrl += "visits";
		}
		requestUrl += "?api_key=" + this.token;
		// The start is one month before the valid since, plus offsetSinceMonth; the end is thirty
		// days before until. The extra month asked for here is what the summary step later strips.
		String startDate = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), -1 + criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
		requestUrl += "&start_date=" + startDate;
		String endDate = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
		requestUrl += "&end_date=" + endDate;
		requestUrl += "&main_domain_only=" + criteria.getMainDomainOnly();
		// Granularity is passed through as given; a null value is written as the text null.
		requestUrl += "&granularity=" + criteria.getGranularity();
		requestUrl += "&country=th";

		if(this.debugMode)
			System.out.println(this.token != null && !this.token.isEmpty() ? requestUrl.replace(this.token, "***") : requestUrl);

		JSONObject res = null;
		// Generated response: meta echoing the criteria, including granularity and
		// main_domain_only, then a series under visits or unique_visitors.
		if(this.token == null || this.token.isEmpty()) {
			String key = percentageFormat ? "unique_visitors" : "visits";
			res = new JSONObject();
			JSONArray cumm = new JSONArray();
			JSONObject request = new JSONObject();
			request.put("domain", domainName);
			request.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
			request.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
			request.put("country", "th");
			request.put("granularity", criteria.getGranularity());
			request.put("main_domain_only", criteria.getMainDomainOnly());
			res.put("meta", new JSONObject().put("request", request).put("status", "Success").put("last_updated", endDate));
			// Starts one month before since and ends at the until month. The step follows
			// granularity: daily adds a day, weekly seven days, and monthly or any other value one
			// month, so daily data over three months gives about ninety rows.
			for (Long i = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), -1); i <= SimilarWebCriteria.getTimely(criteria.getUntil(), "monthly"); ) {
				JSONObject visit = new JSONObject();
				visit.put("date", SimilarWebCriteria.normalizeDate(i, "yyyy-MM-dd"));
				// Generated counts are doubles from 10000 up to 100000000.
				visit.put(key, SimilarWebDriver.randDouble(MIN_VISIT, MAX_VISIT));
				cumm.put(cumm.length(), visit);
				if(criteria.getGranularity() != null && criteria.getGranularity().equalsIgnoreCase("daily")) { // Daily
					i = SimilarWebCriteria.adjustDay(i, 1);
				}
				else if(criteria.getGranularity() != null && criteria.getGranularity().equalsIgnoreCase("weekly")) { // Weekly
					i = SimilarWebCriteria.adjustDay(i, 7);
				}
				else if(criteria.getGranularity() != null && criteria.getGranularity().equalsIgnoreCase("monthly")) { // Monthly
					i = SimilarWebCriteria.adjustMonth(i, 1);
				}
				else { // Monthly
					i = SimilarWebCriteria.adjustMonth(i, 1);
				}
			}
			res.put(key, cumm);
		} else {
			try {
				HttpResponse<JsonNode> jsonResponse = Unirest.get(requestUrl)
						.header("accept", "application/json").asJson();
				res = jsonResponse.getBody().getObject();
				if(this.debugMode) 
					System.out.println(res);
				// Same three-shape error check as the other endpoints; retries call this helper
				// again with the same type and percentageFormat.
				if(res.has("meta")) {
					JSONObject meta = res.getJSONObject("meta");
					if(meta.has("status") && meta.getString("status").toLowerCase().equals("error") && meta.has("error_message")) {
						String msg = meta.getString("error_message");
						if(!msg.toLowerCase().contains("data not found") && !msg.toLowerCase().contains("no data")) {
							if(msg.toLowerCase().contains("dates not in range")) {
								criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
								if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									return this.getTotalVisits_granularity(criteria, type, percentageFormat);
								}
							}
							throw new Exception(msg);
						}
					}
				}
				if(res.has("error")) {
					JSONObject error = res.getJSONObject("error");
					if(error.has("message")) {
						String msg = error.getString("message");
						if(!msg.toLowerCase().contains("data not found") && !msg.toLowerCase().contains("no data")) {
							if(msg.toLowerCase().contains("dates not in range")) {
								criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
								if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									return this.getTotalVisits_granularity(criteria, type, percentageFormat);
								}
							}
							throw new Exception(msg);
						}
					}
				}
				if(res.has("Error")) {
					JSONObject error = res.getJSONObject("Error");
					if(error.has("Message")) {
						String msg = error.getString("Message");
						if(!msg.toLowerCase().contains("data not found") && !msg.toLowerCase().contains("no data")) {
							if(msg.toLowerCase().contains("dates not in range")) {
								criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
								if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
									return this.getTotalVisits_granularity(criteria, type, percentageFormat);
								}
							}
							throw new Exception(msg);
						}
					}
				}
			} catch (UnirestException e) {
				throw new Exception (e.getMessage());
			}
		}
		
		// Recomputed here because the key depends only on percentageFormat, not on which branch
		// ran.
		String key = percentageFormat ? "unique_visitors" : "visits";
		if(res.has(key)) {
			// latest starts at 0, so a series whose last row has no value still reports 0 rather
			// than leaving the key out.
			Double latest = 0D;
			Double sum = 0D;
			Double avg = 0D;
			Double change = null;
			Double percentChange = null;
			
			JSONArray arr;
			try {
				arr = res.getJSONArray(key);
				if(arr == null)
					arr = new JSONArray();
			} catch(Exception e) {
				arr = new JSONArray();
			}
			
			// isDuplicate marks that at least one row falls in the front month, and rmPositionList
			// keeps the indices of every such row.
			Boolean isDuplicate = false;
			List<Integer> rmPositionList = new ArrayList<>();
						
			Integer lenght = arr.length();
			
			for(int i=0; i<lenght; i++) {
				JSONObject elm = arr.getJSONObject(i);
				
				String explicitDate = null;
				if(elm.has("date"))
					explicitDate = elm.getString("date");
			
				//Entries in the month before the requested since date are marked for removal
				if(startDate != null && explicitDate != null) {
					List<String> compareSince = null;
					// Rebuilt for each row from the criteria without the offset, so this is always
					// the month before the original valid since.
					if(startDate.contains("-")) {
						String currentSince = SimilarWebCriteria
								.normalizeDate(SimilarWebCriteria
										.adjustMonth(SimilarWebCriteria
												.getValidSince(SimilarWebCriteria
														.getTimely(criteria.getSince(), "daily")), -1), "yyyy-MM-dd");
						String[] arrDate = currentSince.split("-");
						compareSince = new ArrayList<String>(Arrays.asList(arrDate));
					}
					if(compareSince != null && compareSince.size() > 2) {
						compareSince.remove(compareSince.size() - 1);
					}
					List<String> compareExplicitDate = null;
					if(explicitDate.contains("-")) {
						String[] explicitDateArr = explicitDate.split("-");
						compareExplicitDate = new ArrayList<String>(Arrays.asList(explicitDateArr));
					}
					// Rows dated yyyy-MM-dd are cut to year and month, so any day of the front
					// month matches, including several daily or weekly rows.
					if(compareExplicitDate != null && compareExplicitDate.size() > 2) {
						compareExplicitDate.remove(compareExplicitDate.size() - 1);
					}
					
					if((equalLists(compareSince, compareExplicitDate))) {
						rmPositionList.add(i);
						isDuplicate = true;
					}
				}
				
				// In one pass over the rows: a missing or unreadable value counts as 0 for the
				// sum, the change and latest.
				if(elm.has(key)) {
					Double item = 0D;
					try {
						item = elm.getDouble(key);
					} catch(Exception e) {}
					
					// Every prior-month entry is left out of the sum when there are at least two
					// entries. For values 100, 200 and 300 with the first flagged, the sum is 500.
					if(!rmPositionList.contains(i) || lenght < 2)
						sum = sum + item;
					
					// change holds the difference of the last consecutive pair; 200 then 300 gives
					// 100 and a percentChange of 0.5.
					if(i < lenght - 1) {
						JSONObject nextElm = arr.getJSONObject(i+1);
						if(nextElm.has(key)) {
							Double nextItem = 0D;
							try {
								nextItem = nextElm.getDouble(key);
							} catch(Exception e) {}
							
							change = nextItem - item;
							if(item != 0) percentChange = change / item;
						} 
					} else {
						latest = item;					
					}
					
				}
			}
			//entries without a value get 0
			if(lenght > 0 ) {
				// Rows whose value cannot be read as a double are rewritten with 0. This runs
				// after summing, where those rows already counted as 0, so the returned series has
				// a number on every row.
				for(int i=0; i < lenght; i++) {
					JSONObject elm = arr.getJSONObject(i);
					Double item = null;
					try {
						item = elm.getDouble(key);
					} catch(Exception e) {}
					if(item == null) {
						elm.put(key, 0D);
						arr.put(i, elm);
					}	
				}
				
				if(isDuplicate) {
					for(Integer elm : rmPositionList) {						
						arr.remove(0);					
					}
								
					res.put(key, arr);
					
					// The length drops by the number of flagged positions, so the average divides
					// by the remaining count. With the example above, 500 / 2 gives 250.
					lenght -= rmPositionList.size();
					
				} 
				// A lone entry is summed even when flagged, so with none left it is the average.
				avg = sum / Math.max(lenght, 1);
				
			} else  {
				// An empty series is rebuilt from meta.request start_date, end_date and
				// granularity as zero rows, leaving out rows in the front month. sum, avg and
				// latest stay 0, and no change fields are written.
				String since = null;
				String until = null;
				String granularity = null;
				if(res.has("meta")) {
					JSONObject meta = res.getJSONObject("meta");
					if(meta.has("request")) {
						JSONObject request = meta.getJSONObject("request");
						
						if(request.has("start_date")) {
							since = request.getString("start_date");
						}
						
						if(request.has("end_date")) {
							until = request.getString("end_date");
						}
						
						if(request.has("granularity")) {
							granularity = request.getString("granularity");
						}
						
					}
				}
				
				if(since != null && until != null) {
					Long startRange = SimilarWebCriteria.getTimeFromString(since,  "yyyy-MM-dd");
					Long endRange = SimilarWebCriteria.getTimeFromString(until,  "yyyy-MM-dd");
					// Steps from start to end at the request's granularity; with none given it
					// steps one month.
					for (Long i = SimilarWebCriteria.getTimely(startRange, "daily"); i <= SimilarWebCriteria.getTimely(endRange, "daily"); ) {
						JSONObject obeject = new JSONObject();
						String currentDate = SimilarWebCriteria.normalizeDate(i, "yyyy-MM-dd");
						obeject.put("date", currentDate);
						obeject.put(key, 0D);	
						
						if(startDate != null && currentDate != null) {
							List<String> compareSince = null;
							if(startDate.contains("-")) {
								String newSince = SimilarWebCriteria
										.normalizeDate(SimilarWebCriteria
												.adjustMonth(SimilarWebCriteria
														.getValidSince(SimilarWebCriteria
																.getTimely(criteria.getSince(), "daily")), -1), "yyyy-MM-dd");
								String[] arrDate = newSince.split("-");
								compareSince = new ArrayList<String>(Arrays.asList(arrDate));
							}
							if(compareSince != null && compareSince.size() > 2) {
								compareSince.remove(compareSince.size() - 1);
							}
							
							List<String> compareCurrentDate = null;
							if(currentDate.contains("-")) {
								String[] explicitDateArr = currentDate.split("-");
								compareCurrentDate = new ArrayList<String>(Arrays.asList(explicitDateArr));
							}
							if(compareCurrentDate != null && compareCurrentDate.size() > 2) {
								compareCurrentDate.remove(compareCurrentDate.size() - 1);
							}
							
							// Only rows outside the front month are added, so the rebuilt series
							// matches what a stripped API series would cover.
							if((!equalLists(compareSince, compareCurrentDate))) {
								arr.put(arr.length(), obeject);
							}
						}
						
						if(granularity != null && granularity.equalsIgnoreCase("daily")) { // Daily
							i = SimilarWebCriteria.adjustDay(i, 1);
						}
						else if(granularity != null && granularity.equalsIgnoreCase("weekly")) { // Weekly
							i = SimilarWebCriteria.adjustDay(i, 7);
						}
						else if(granularity != null && granularity.equalsIgnoreCase("monthly")) { // Monthly
							i = SimilarWebCriteria.adjustMonth(i, 1);
						}
						else { // Monthly
							i = SimilarWebCriteria.adjustMonth(i, 1);
						}
					}
				}
				res.put(key, arr);
			}
			
			// Written for every response that has the key, even an empty one: key_sum, key_avg and
			// key_latest. Values 100, 200 and 300 with the first flagged end as visits_sum 500,
			// visits_avg 250, visits_latest 300, visits_change 100 and visits_percent_change 0.5.
			res.put(key + "_sum", sum);
			res.put(key + "_avg", avg);
			res.put(key + "_latest", latest);
			
			if(null != change)
				res.put(key + "_change", change);
			if(null != percentChange)
				res.put(key + "_percent_change", percentChange);
		}

		return res.toString();
	}
	
	/**
	 * Average visit duration for combined desktop and mobile traffic.
	 */
	public String getAvgVisitDurationTotal_granularity(SimilarWebCriteria criteria) throws Exception {
		return this.getAvgVisitDuration_granularity(criteria, "desktop_mobile");
	}
	
	/**
	 * Average visit duration for desktop traffic, from the v1 path.
	 */
	public String getAvgVisitDurationDesktop_granularity(SimilarWebCriteria criteria) throws Exception {
		return this.getAvgVisitDuration_granularity(criteria, "desktop");
	}
	
	/**
	 * Average visit duration for mobile web traffic, from the v2 path.
	 */
	public String getAvgVisitDurationMobile_granularity(SimilarWebCriteria criteria) throws Exception {
		return this.getAvgVisitDuration_granularity(criteria, "mobile");
	}

	/**
	 * Same flow as the visits helper for the average-visit-duration metric: build the URL, call
	 * the API or generate data, then drop the front month and add the average, latest and change
	 * fields. Unlike the visits helper, no sum field is written.
	 */
	private String getAvgVisitDuration_granularity(SimilarWebCriteria criteria, String platform) throws Exception {
		String url = this.apiUrl;
		// v2 only for mobile; desktop_mobile and desktop both use v1 and differ only in the metric
		// path below.
		if (platform.equals("desktop_mobile")) {
			url = url + "/v1/";
		} else if (platform.equals("desktop")) {
			url = url + "/v1/";
		} else if (platform.equals("mobile")) {
			url = url + "/v2/";
		}
		
		url = url + "website/";
		String domain = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
		url = url + domain;
		
		if (platform.equals("desktop_mobile")) {
			url = url + "/total-traffic-and-engagement/";
		} else if (platform.equals("desktop")) {
			url = url + "/traffic-and-engagement/";
		} else if (platform.equals("mobile")) {
			url = url + "/mobile-web/";
		}
		
		url = url + "average-visit-duration";
		
		//apiKey
		url = url + "?" + "api_key" + "=" + this.token;
		//startDate
		String startDate = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), -1 + criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
		url = url + "&" + "start_date" + "=" + startDate;
		//endDate
		String endDate = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
		url = url + "&" + "end_date" + "=" + endDate;
		//mainDomainOnly
		Boolean mainDomainOnly = criteria.getMainDomainOnly();
		url = url + "&" + "main_domain_only" + "=" + mainDomainOnly;
		//granularity
		String granularity = criteria.getGranularity();
		url = url + "&" + "granularity" + "=" + granularity;
		//country
		url = url + "&" + "country" + "=" + "th";
		
		if (debugMode) {
			// the API key is masked so it does not end up in the output
			System.out.println(this.token != null && !this.token.isEmpty() ? url.replace(this.token, "****") : url);
		}
		
		//Add Header
		Boolean allow = (this.token != null && !this.token.isEmpty());
		JSONObject json = null;
		if (allow) {
			try {
				HttpResponse<JsonNode> jsonResponse = Unirest.get(url)
						  .header("accept", "application/json")
						  .asJson();
				json = jsonResponse.getBody().getObject();
				if (debugMode) {
					System.out.println(json);
				}
				// Unlike the other helpers, each level is checked for null before it is read.
				if (json != null) {
					if (json.has("meta")) {
						JSONObject meta = json.getJSONObject("meta");
						if (meta != null) {
							if (meta.has("status") && meta.getString("status").toLowerCase().equals("error")) {
								if (meta.has("error_message")) {
									String error_message = meta.getString("error_message");
									if (error_message != null && !(error_message.toLowerCase().contains("data not found") || error_message.toLowerCase().contains("no data"))) {
										if (error_message != null && error_message.toLowerCase().contains("dates not in range")) {
											criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
											if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
												// Retries with the raised offset and the same
												// platform.
												return getAvgVisitDuration_granularity(criteria, platform);
											}
										}
										throw new Exception(error_message);
									}
								}
							}
						}
					}
					if (json.has("error")) {
						JSONObject error = json.getJSONObject("error");
						if (error != null) {
							if (error.has("message")) {
								String error_message = error.getString("message");
								if (error_message != null && !(error_message.toLowerCase().contains("data not found") || error_message.toLowerCase().contains("no data"))) {
									if (error_message != null && error_message.toLowerCase().contains("dates not in range")) {
										criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
										if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
											return getAvgVisitDuration_granularity(criteria, platform);
										}
									}
									throw new Exception(error_message);
								}
							}
						}
					}
					if (json.has("Error")) {
						JSONObject error = json.getJSONObject("Error");
						if (error != null) {
							if (error.has("Message")) {
								String error_message = error.getString("Message");
								if (error_message != null && !(error_message.toLowerCase().contains("data not found") || error_message.toLowerCase().contains("no data"))) {
									if (error_message != null && error_message.toLowerCase().contains("dates not in range")) {
										criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
										if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
											return getAvgVisitDuration_granularity(criteria, platform);
										}
									}
									throw new Exception(error_message);
								}
							}
						}
					}
				}
			} catch (UnirestException e) {
				throw new Exception(e.getMessage());
			}
		} else {
			// The generated response echoes criteria and granularity in meta.request; the
			// durations are doubles from 100 up to 10000.
			json = new JSONObject();
			
			JSONObject meta = new JSONObject();
			JSONObject request = new JSONObject();
			request.put("domain", domain);
			request.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
			request.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
			request.put("country", "th");
			request.put("granularity", granularity);
			request.put("main_domain_only", mainDomainOnly);
			meta.put("request", request);
			meta.put("status", "Success");
			meta.put("last_updated", endDate);
			json.put("meta", meta);
			
			JSONArray average_visit_duration = new JSONArray();
			Long dt = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), -1);
			// Same stepping rule as the visits mock: daily adds one day, weekly seven, anything
			// else one month.
			while (dt <= SimilarWebCriteria.getTimely(criteria.getUntil(), "monthly")) {
				JSONObject average_visit_durationElement = new JSONObject();
				average_visit_durationElement.put("date", SimilarWebCriteria.normalizeDate(dt, "yyyy-MM-dd"));
				average_visit_durationElement.put("average_visit_duration", randDouble(MIN_TIME_DURATION, MAX_TIME_DURATION));
				average_visit_duration.put(average_visit_duration.length(), average_visit_durationElement);
				
				if (granularity != null && granularity.equalsIgnoreCase("daily")) {
					dt = SimilarWebCriteria.adjustDay(dt, 1);
				} else if (granularity != null && granularity.equalsIgnoreCase("weekly")) {
					dt = SimilarWebCriteria.adjustDay(dt, 7);
				} else if (granularity != null && granularity.equalsIgnoreCase("monthly")) {
					dt = SimilarWebCriteria.adjustMonth(dt, 1);
				} else {
					dt = SimilarWebCriteria.adjustMonth(dt, 1);
				}
			}
			json.put("average_visit_duration", average_visit_duration);
		}
		if (json.has("average_visit_duration")) {
			JSONArray average_visit_duration = null;
			try {
				average_visit_duration = json.getJSONArray("average_visit_duration");
				if (average_visit_duration == null) {
					average_visit_duration = new JSONArray();
				}
			} catch (Exception e) {
				average_visit_duration = new JSONArray();
			}
			
			Double average_visit_duration_sum = 0.0;
			Double average_visit_duration_avg = 0.0;
			Double average_visit_duration_latest = 0.0;
			Double average_visit_duration_change = null;
			Double average_visit_duration_percent_change = null;
			
			// continue_with_delete_first marks that some row lies in the front month;
			// delete_first_keys holds the index of every such row.
			Boolean continue_with_delete_first = false;
			Integer length = average_visit_duration.length();
			List<Integer> delete_first_keys = new ArrayList<Integer>();
			for (int i=0; i<length; i++) {
				JSONObject average_visit_duration_item = average_visit_duration.getJSONObject(i);
				String date = null;
				
				if (average_visit_duration_item.has("date")) {
					date = average_visit_duration_item.getString("date");
				}
				
				if (startDate != null && date != null) {
					List<String> startDateElm = null;
					if (startDate.contains("-")) {
					    // The front month comes from the criteria on every pass, without the
					    // offset.
					    String[] selectedItems  = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), -1), "yyyy-MM-dd").split("-");
					    startDateElm = new ArrayList<String>(Arrays.asList(selectedItems));
					}
					if (startDateElm != null && startDateElm.size() > 2) {
						startDateElm.remove(startDateElm.size()-1);
					}
					List<String> dateElm = null;
					if (date.contains("-")) {
					    String[] selectedItems  = date.split("-");
					    dateElm = new ArrayList<String>(Arrays.asList(selectedItems));
					}
					if (dateElm != null && dateElm.size() > 2) {
						dateElm.remove(dateElm.size()-1);
					}
					
					if (equalLists(startDateElm, dateElm)) {
						delete_first_keys.add(i);
						continue_with_delete_first = true;
					}
				}

				if (average_visit_duration_item.has("average_visit_duration")) {
					Double average_visit_duration_value = 0.0;
					try {
						average_visit_duration_value = average_visit_duration_item.getDouble("average_visit_duration");
					} catch (Exception exceptiokn) {
						
					}
					// Every item that matched that month is left out of the sum when at least one
					// other item exists. A single item is always summed.
					if (delete_first_keys.contains(i) && length >= 2) {
						//pass
					} else {
						average_visit_duration_sum += average_visit_duration_value;
					}
					
					// Pairwise change: the pair that ends at the last row wins, and a zero base
					// keeps the earlier percent change.
					if (i < length-1) {  //Except Last
						JSONObject average_visit_duration_item_next = average_visit_duration.getJSONObject(i+1);
						if (average_visit_duration_item_next.has("average_visit_duration")) {
							Double average_visit_duration_value_next = 0.0;
							try {
								average_visit_duration_value_next = average_visit_duration_item_next.getDouble("average_visit_duration");
							} catch (Exception exceptiokn) {
								
							}
							
							average_visit_duration_change = average_visit_duration_value_next-average_visit_duration_value;
							if (average_visit_duration_value != 0) {
								average_visit_duration_percent_change = average_visit_duration_change / average_visit_duration_value;
							}
						}
					} else {
						// Set only when the last row carries a duration; otherwise latest stays
						// 0.0.
						average_visit_duration_latest = average_visit_duration_value;
					}
				}
			}
			if (length > 0) {
				//fill missing data
				for (int i=0; i<length; i++) {
					JSONObject average_visit_duration_item = average_visit_duration.getJSONObject(i);
					
					Double average_visit_duration_value = null;
					try {
						average_visit_duration_value = average_visit_duration_item.getDouble("average_visit_duration");
					} catch (Exception exception) {
						
					}
					if (average_visit_duration_value == null) {
						average_visit_duration_item.put("average_visit_duration", 0.0);
						average_visit_duration.put(i, average_visit_duration_item);
					}
				}
				// One item is removed from the front for each matched key, and length drops by
				// as many. With four items where only the first matched, the average is the
				// sum of the other three divided by 3.
				if (continue_with_delete_first) {
					for (Integer delete_first_key: delete_first_keys) {
						average_visit_duration.remove(0);
					}
					json.put("average_visit_duration", average_visit_duration);
					length = length - delete_first_keys.size();
				}
				
				// A single item is summed even when removed, so with none left it is the average.
				average_visit_duration_avg = average_visit_duration_sum / Math.max(length, 1);
			} else {
				//fill all data
				
				String fill_missing_startDate = null;
				// Zero rows are built over meta.request's range, skipping the front month; when
				// the request lacks either date the series stays empty.
				String fill_missing_endDate = null;
				String fill_missing_granularity = null;
				if (json.has("meta")) {
					JSONObject meta = json.getJSONObject("meta");
					if (meta != null) {
						if (meta.has("request")) {
							JSONObject request = meta.getJSONObject("request");
							if (request != null) {
								if (request.has("start_date")) {
									fill_missing_startDate = request.getString("start_date");
								}
								if (request.has("end_date")) {
									fill_missing_endDate = request.getString("end_date");
								}
								if (request.has("granularity")) {
									fill_missing_granularity = request.getString("granularity");
								}
							}
						}
					}
				}
				
				if (fill_missing_startDate != null && fill_missing_endDate != null) {
					Long fill_missing_date = SimilarWebCriteria.getTimely(SimilarWebCriteria.getTimeFromString(fill_missing_startDate, "yyyy-MM-dd"), "daily");
					while (fill_missing_date <= SimilarWebCriteria.getTimely(SimilarWebCriteria.getTimeFromString(fill_missing_endDate, "yyyy-MM-dd"), "daily")) {
						JSONObject average_visit_duration_item = new JSONObject();
						
						String fill_date = SimilarWebCriteria.normalizeDate(fill_missing_date, "yyyy-MM-dd");
						average_visit_duration_item.put("date", fill_date);
						average_visit_duration_item.put("average_visit_duration", 0.0);
						
						if (startDate != null && fill_date != null) {
							List<String> startDateElm = null;
							if (startDate.contains("-")) {
							    String[] selectedItems  = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), -1), "yyyy-MM-dd").split("-");
							    startDateElm = new ArrayList<String>(Arrays.asList(selectedItems));
							}
							if (startDateElm != null && startDateElm.size() > 2) {
								startDateElm.remove(startDateElm.size()-1);
							}
							List<String> dateElm = null;
							if (fill_date.contains("-")) {
							    String[] selectedItems  = fill_date.split("-");
							    dateElm = new ArrayList<String>(Arrays.asList(selectedItems));
							}
							if (dateElm != null && dateElm.size() > 2) {
								dateElm.remove(dateElm.size()-1);
							}
							
							if (!equalLists(startDateElm, dateElm)) {
								average_visit_duration.put(average_visit_duration.length(), average_visit_duration_item);
							}
						}
						
						if (fill_missing_granularity != null && fill_missing_granularity.equalsIgnoreCase("daily")) {
							fill_missing_date = SimilarWebCriteria.adjustDay(fill_missing_date, 1);
						} else if (fill_missing_granularity != null && fill_missing_granularity.equalsIgnoreCase("weekly")) {
							fill_missing_date = SimilarWebCriteria.adjustDay(fill_missing_date, 7);
						} else if (fill_missing_granularity != null && fill_missing_granularity.equalsIgnoreCase("monthly")) {
							fill_missing_date = SimilarWebCriteria.adjustMonth(fill_missing_date, 1);
						} else {
							fill_missing_date = SimilarWebCriteria.adjustMonth(fill_missing_date, 1);
						}
					}
				}
				json.put("average_visit_duration", average_visit_duration);
			}
			
			// No sum key is written for durations, unlike visits: avg and latest always, change
			// fields only when a pair set them.
			json.put("average_visit_duration_avg", average_visit_duration_avg);
			json.put("average_visit_duration_latest", average_visit_duration_latest);
			
			if (average_visit_duration_change != null) {
				json.put("average_visit_duration_change", average_visit_duration_change);
			}
			if (average_visit_duration_percent_change != null) {
				json.put("average_visit_duration_percent_change", average_visit_duration_percent_change);
			}
		}
		
		return json.toString();
	}
	
	/**
	 * Pages per visit for combined desktop and mobile traffic.
	 */
	public String getPagesPerVisitTotal_granularity(SimilarWebCriteria criteria) throws Exception {
		return this.getPagesPerVisit_granularity(criteria, "desktop_mobile");
	}
	/**
	 * Pages per visit for desktop traffic.
	 */
	public String getPagesPerVisitDesktop_granularity(SimilarWebCriteria criteria) throws Exception {
		return this.getPagesPerVisit_granularity(criteria, "desktop");
	}
	/**
	 * Pages per visit for mobile web traffic.
	 */
	public String getPagesPerVisitMobile_granularity(SimilarWebCriteria criteria) throws Exception {
		return this.getPagesPerVisit_granularity(criteria, "mobile");
	}

    /**
     * Pages-per-visit counterpart of the duration helper, with the same URL shape, error handling,
     * generated data and summary. Output keys are pages_per_visit_avg and pages_per_visit_latest,
     * plus change fields when a pair of rows both carry a value.
     */
    private String getPagesPerVisit_granularity( SimilarWebCriteria criteria , String device ) throws Exception {
    	
    	String apiSubUrl = apiUrl ;
    	if( device.equals( "desktop_mobile" ) ){

    		apiSubUrl = apiSubUrl + "/v1/" ;
    	}
    	else if( device.equals( "desktop" ) ) {
    		
    		apiSubUrl = apiSubUrl + "/v1/" ;
    	}
    	else if( device.equals( "mobile" ) ) {
    		
    		apiSubUrl = apiSubUrl + "/v2/" ;
    	}
    	
    	apiSubUrl = apiSubUrl + "website/" ;
    	
    	String domainName = SimilarWebCriteria.normalizeDomainName( criteria.getDomainName() ) ;
    	apiSubUrl = apiSubUrl + domainName ;
    	
    	if( device.equals( "desktop_mobile" ) ){

    		apiSubUrl = apiSubUrl + "/total-traffic-and-engagement/" ;
    	}
    	else if( device.equals( "desktop" ) ) {
    		
    		apiSubUrl = apiSubUrl + "/traffic-and-engagement/" ;
    	}
    	else if( device.equals( "mobile" ) ) {
    		
    		apiSubUrl = apiSubUrl + "/mobile-web/" ;
    	}
    	
    	apiSubUrl = apiSubUrl + "pages-per-visit" ;
    	
    	String apiFullUrl = apiSubUrl ;
    	
    	apiFullUrl = apiFullUrl + "?" ;
    	apiFullUrl = apiFullUrl + "api_key=" + token ;
    	
    	String start_date = "" ;
    	// One month before the valid since plus the offset; the string also serves below as the
    	// non-null guard for front-month matching.
    	start_date = SimilarWebCriteria.normalizeDate( SimilarWebCriteria.adjustMonth( SimilarWebCriteria.getValidSince( SimilarWebCriteria.getTimely( criteria.getSince() , "daily" ) ) , -1 + criteria.getOffsetSinceMonth() ) , "yyyy-MM-dd" ) ;
    	apiFullUrl = apiFullUrl + "&start_date=" + start_date ;
    	
    	String end_date = SimilarWebCriteria.normalizeDate( SimilarWebCriteria.adjustDay( SimilarWebCriteria.getTimely( criteria.getUntil() , "daily" ) , -30 ) , "yyyy-MM-dd" ) ;
    	apiFullUrl = apiFullUrl + "&end_date=" + end_date ;
    	
    	Boolean mainDomainOnly = criteria.getMainDomainOnly() ;
    	apiFullUrl = apiFullUrl + "&main_domain_only=" + mainDomainOnly ;

    	String granularity = criteria.getGranularity() ;
    	apiFullUrl = apiFullUrl + "&granularity=" + granularity ;
    	apiFullUrl = apiFullUrl + "&country=th" ;
    	
    	if( debugMode ) {
    		
    		// the api key is masked in the printed url
    		System.out.println( token != null && !token.isEmpty() ? apiFullUrl.replace( "api_key=" + token , "api_key=***" ) : apiFullUrl ) ;
    	}
    	
    	HttpResponse < JsonNode > apiResponse = null ;
    	JSONObject apiResponseJson = null ;

    	if( token != null && !token.isEmpty() ) {
    		
        	try {

            	apiResponse = Unirest.get( apiFullUrl ).header( "accept" , "application/json" ).asJson() ;
        		
            	apiResponseJson = apiResponse.getBody().getObject() ;
            	if( debugMode ) {
            		
                	System.out.println( apiResponseJson ) ;
            	}
                
                if( apiResponseJson.has( "meta" ) ) {
                    
                	JSONObject metaJson = apiResponseJson.getJSONObject( "meta" ) ;
                    if( metaJson.has( "status" ) && metaJson.getString( "status" ).toLowerCase().equals( "error" ) ) {

                        if( metaJson.has( "error_message" ) ) {

                            String errorMessage = metaJson.getString( "error_message" ) ;
                            if( errorMessage.toLowerCase().contains( "data not found" ) || errorMessage.toLowerCase().contains( "no data" ) ) {
                                
                                // missing data is not an error
                            }
                            else if( errorMessage.toLowerCase().contains( "dates not in range" ) ) {
                            	
                            	// At N_LIMIT_MONTH or beyond, the date error is thrown with the
                            	// API's text instead of retried.
                            	criteria.setOffsetSinceMonth( criteria.getOffsetSinceMonth() + 1 ) ;
                            	if( criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH ) {
                            		
                            		return getPagesPerVisit_granularity( criteria , device ) ;
                            	}
                            	else {
                                	
                                	throw new Exception( errorMessage ) ;
                            	}
                            }
                            else {
                                
                            	throw new Exception( errorMessage ) ;
                            }
                        }
                    }
                }
                
                if( apiResponseJson.has( "error" ) ) {
                    
                	JSONObject errorJson = apiResponseJson.getJSONObject( "error" ) ;
                    if( errorJson.has( "message" ) ) {

                        String errorMessage = errorJson.getString( "message" ) ;
                        if( errorMessage.toLowerCase().contains( "data not found" ) || errorMessage.toLowerCase().contains( "no data" ) ) {
                            
                            // missing data is not an error
                        }
                        else if( errorMessage.toLowerCase().contains( "dates not in range" ) ) {
                        	
                        	criteria.setOffsetSinceMonth( criteria.getOffsetSinceMonth() + 1 ) ;
                        	if( criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH ) {
                        		
                        		return getPagesPerVisit_granularity( criteria , device ) ;
                        	}
                        	else {
                            	
                            	throw new Exception( errorMessage ) ;
                        	}
                        }
                        else {
                            
                        	throw new Exception( errorMessage ) ;
                        }
                    }
                }
                
                if( apiResponseJson.has( "Error" ) ) {
                    
                	JSONObject errorJson = apiResponseJson.getJSONObject( "Error" ) ;
                    if( errorJson.has( "Message" ) ) {

                        String errorMessage = errorJson.getString( "Message" ) ;
                        if( errorMessage.toLowerCase().contains( "data not found" ) || errorMessage.toLowerCase().contains( "no data" ) ) {
                            
                            // missing data is not an error
                        }
                        else if( errorMessage.toLowerCase().contains( "dates not in range" ) ) {
                        	
                        	criteria.setOffsetSinceMonth( criteria.getOffsetSinceMonth() + 1 ) ;
                        	if( criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH ) {
                        		
                        		return getPagesPerVisit_granularity( criteria , device ) ;
                        	}
                        	else {
                            	
                            	throw new Exception( errorMessage ) ;
                        	}
                        }
                        else {
                            
                        	throw new Exception( errorMessage ) ;
                        }
                    }
                }
        	} catch( UnirestException e ) {
        		
            	throw new Exception( e.getMessage() ) ;
        	}
        	
    	}
    	else {
    		
    		// without a token, build a response of random sample data
    		apiResponseJson = new JSONObject() ;
    		
    		JSONObject requestJson = new JSONObject() ;
    		
    		requestJson.put( "domain" , domainName ) ;
    		requestJson.put( "start_date" , SimilarWebCriteria.normalizeDate( SimilarWebCriteria.getTimely( criteria.getSince() , "daily" ) , "yyyy-MM-dd" ) ) ;
    		requestJson.put( "end_date" , SimilarWebCriteria.normalizeDate( SimilarWebCriteria.getTimely( criteria.getUntil() , "daily" ) , "yyyy-MM-dd" ) ) ;
    		requestJson.put( "country" , "th" ) ;
    		requestJson.put( "granularity" , granularity ) ;
    		requestJson.put( "main_domain_only" , mainDomainOnly ) ;
    		
    		JSONObject metaJson = new JSONObject() ;
    		
    		metaJson.put( "request" , requestJson ) ;
    		metaJson.put( "status" , "Success" ) ;
    		metaJson.put( "last_updated" , end_date ) ;
    		
    		apiResponseJson.put( "meta" , metaJson ) ;
    		
    		JSONArray pagesPerVisitsJson = new JSONArray() ;
    		
    		// Generated rows run from one month before since to the until month, with values drawn
    		// as doubles from 1 up to 100.
    		Long fromTime = SimilarWebCriteria.adjustMonth( SimilarWebCriteria.getTimely( criteria.getSince() , "daily" ) , -1 ) ;
    		Long toTime = SimilarWebCriteria.getTimely( criteria.getUntil() , "monthly" ) ;
    		
    		for( Long time = fromTime ; time <= toTime ; ) {
    			
        		JSONObject pagesPerVisitJson = new JSONObject() ;
        		
        		pagesPerVisitJson.put( "date" , SimilarWebCriteria.normalizeDate( time , "yyyy-MM-dd" ) ) ;
        		pagesPerVisitJson.put( "pages_per_visit" , randDouble( MIN_PAGE , MAX_PAGE ) ) ;
        		
        		pagesPerVisitsJson.put( pagesPerVisitsJson.length() , pagesPerVisitJson ) ;
        		
        		if( granularity != null && granularity.equalsIgnoreCase( "daily" ) ) {
        			
        			time = SimilarWebCriteria.adjustDay( time , 1 ) ;
        		}
        		else if( granularity != null && granularity.equalsIgnoreCase( "weekly" ) ) {
        			
        			time = SimilarWebCriteria.adjustDay( time , 1 * 7 ) ;
        		}
        		else if( granularity != null && granularity.equalsIgnoreCase( "monthly" ) ) {
        			
        			time = SimilarWebCriteria.adjustMonth( time , 1 ) ;
        		}
        		else {
        			
        			time = SimilarWebCriteria.adjustMonth( time , 1 ) ;
        		}
    		}
    		
    		apiResponseJson.put( "pages_per_visit" , pagesPerVisitsJson ) ;
    	}

        if( apiResponseJson.has( "pages_per_visit" ) ) {
        	
        	JSONArray timestampValueArrayJson = null ;
            try {

            	timestampValueArrayJson = apiResponseJson.getJSONArray( "pages_per_visit" ) ;
                if( timestampValueArrayJson == null ) {

                	timestampValueArrayJson = new JSONArray() ;
                }
            } catch( Exception e ) {

            	timestampValueArrayJson = new JSONArray() ;
            }
            
        	// sum becomes the average after the loop; latest starts at 0.0 and stays there if the
        	// last row has no value.
        	Double sum = 0.0 , latest = 0.0 , change = null , percentChange = null ;
        	
        	// entries in the month before the start month are dropped from the result
        	Boolean firstDiscardDuplicated = false ;
        	List<Integer> discardedIndexes = new ArrayList<Integer>() ;
        	Integer len = timestampValueArrayJson.length() ;
        	
        	for( int i = 0; i < len ; i++) {
        		
        		JSONObject plainJson = timestampValueArrayJson.getJSONObject( i) ;
        		
        		String date = null ;
	            if( plainJson.has( "date" ) ) {
	            	
	            	date = plainJson.getString( "date" ) ;
	            }
        		
        		if( start_date!=null && date!=null ) {
        			
            		List<String> startDateAggMonths = null;
            		if( start_date.contains( "-" ) ) {
            			
            			String[] startDateParts = SimilarWebCriteria.normalizeDate( SimilarWebCriteria.adjustMonth( SimilarWebCriteria.getValidSince( SimilarWebCriteria.getTimely( criteria.getSince() , "daily" ) ) , -1 ) , "yyyy-MM-dd" ).split( "-" ) ;
                		startDateAggMonths = new ArrayList<String>( Arrays.asList( startDateParts ) ) ;
            		}
            		
            		if( startDateAggMonths!=null && startDateAggMonths.size() > 2 ) {
            			
            			startDateAggMonths.remove( startDateAggMonths.size()-1 ) ;
            		}
            		
            		List<String> dateAggMonths = null;
            		if( date.contains( "-" ) ) {
            			
            			String[] dateParts = date.split( "-" ) ;
                		dateAggMonths = new ArrayList<String>( Arrays.asList( dateParts ) ) ;
            		}
            		
            		if( dateAggMonths!=null && dateAggMonths.size() > 2 ) {
            			
            			dateAggMonths.remove( dateAggMonths.size()-1 ) ;
            		}
            		
            		if( equalLists( startDateAggMonths , dateAggMonths ) ) {
            			
            			discardedIndexes.add( i ) ;
            			firstDiscardDuplicated = true ;
            		}
        		}
        		
	            if( plainJson.has( "pages_per_visit" ) ) {
	            	
	            	Double pagesPerVisit = 0.0 ;
		            try {

		            	pagesPerVisit = plainJson.getDouble( "pages_per_visit" ) ;
		            } catch( Exception e ) {

		            	pagesPerVisit = 0.0 ;
		            }
		            
		            // Every entry in the discarded month is left out of the average, but only
		            // when there are at least two entries, so a single entry still counts.
		            if( !discardedIndexes.contains( i ) || len < 2 ) {
		            	
		            	// Values 2, 4 and 6 with the first row in the front month sum to 10, and
		            	// the average below becomes 10 / 2 = 5.
		            	sum = sum + pagesPerVisit ;
		            }
		            if( i < len - 1 ) {
		            	
	        			JSONObject plainNextJson = timestampValueArrayJson.getJSONObject( i + 1 ) ;
			            if( plainNextJson.has( "pages_per_visit" ) ) {
			            	
			            	Double pagesPerVisitNext = 0.0 ;
				            try {

				            	pagesPerVisitNext = plainNextJson.getDouble( "pages_per_visit" ) ;
				            } catch( Exception e ) {

				            	pagesPerVisitNext = 0.0 ;
				            }
				            
				            change = pagesPerVisitNext - pagesPerVisit ;
				            // A zero base keeps the earlier percentChange, since the ternary
				            // writes the old value back.
				            percentChange = pagesPerVisit != 0 ? change / pagesPerVisit : percentChange ;
			            }
		            }
		            else {
		            	
		            	latest = pagesPerVisit ;
		            }
	            }
        	}
        	
        	if( len > 0 ) {
        	
            	for( int i = 0; i < len ; i++) {
            		
            		JSONObject plainJson = timestampValueArrayJson.getJSONObject( i ) ;
            		
    	            Double pagesPerVisit = null ;
    	            try {

    	            	pagesPerVisit = plainJson.getDouble( "pages_per_visit" ) ;
    	            } catch( Exception e ) {

    	            	pagesPerVisit = null ;
    	            }
    	            
    	            if( pagesPerVisit==null ) {
    	            	
    	            	// Fills unreadable values with 0.0, so the returned series has a number on
    	            	// every row.
    	            	plainJson.put( "pages_per_visit" , 0.0D ) ;
    	            	
    	            	timestampValueArrayJson.put( i , plainJson ) ;
    	            }
            	}
            	
            	if( firstDiscardDuplicated ) {
            	
                	for( Integer discardedIndex : discardedIndexes ) {
                		
                		timestampValueArrayJson.remove( 0 ) ;
                	}
                	
                	apiResponseJson.put( "pages_per_visit" , timestampValueArrayJson ) ;
                	
                	len = len - discardedIndexes.size() ;
            	}
            	
        		// A single entry is summed even when discarded, so with none left it is the average.
        		sum = sum / Math.max( len , 1 ) ;
        	}
        	else {
        		
        		// no values: fill the requested range with zeros
        		String apiResponse_startDate = null ;
        		String apiResponse_endDate  = null ;
        		String apiResponse_granularity  = null ;
        		
	            if( apiResponseJson.has( "meta" ) ) {
	            	
	            	JSONObject plainJson_Meta = apiResponseJson.getJSONObject( "meta" ) ;
	            	if( plainJson_Meta.has( "request" ) ) {
	            		
	            		JSONObject plainJson_Request = plainJson_Meta.getJSONObject( "request" ) ;
			            if( plainJson_Request.has( "start_date" ) ) {
			            	
			            	apiResponse_startDate = plainJson_Request.getString( "start_date" ) ;
			            }
			            if( plainJson_Request.has( "end_date" ) ) {
			            	
			            	apiResponse_endDate = plainJson_Request.getString( "end_date" ) ;
			            }
			            if( plainJson_Request.has( "granularity" ) ) {
			            	
			            	apiResponse_granularity = plainJson_Request.getString( "granularity" ) ;
			            }
	            	}
	            }
	        	
	    		if( apiResponse_startDate != null && apiResponse_endDate != null ) {
	    			
	    	    	Long fromTime = SimilarWebCriteria.getTimely( SimilarWebCriteria.getTimeFromString( apiResponse_startDate , "yyyy-MM-dd" ) , "daily" ) ;
	    	    	Long toTime = SimilarWebCriteria.getTimely( SimilarWebCriteria.getTimeFromString( apiResponse_endDate , "yyyy-MM-dd" ) , "daily" ) ;
	    	    	
	    			for( Long time = fromTime ; time <= toTime ; ) {

	    				JSONObject pagesPerVisitJson = new JSONObject() ;
	    				
	    				String date = SimilarWebCriteria.normalizeDate( time , "yyyy-MM-dd" ) ;
	    				
	    				pagesPerVisitJson.put( "date" , date ) ;
	    				pagesPerVisitJson.put( "pages_per_visit" , 0.0 ) ;
	    				
	            		if( start_date!=null && date!=null ) {
	            			
	                		List<String> startDateAggMonths = null;
	                		if( start_date.contains( "-" ) ) {
	                			
	                			String[] startDateParts = SimilarWebCriteria.normalizeDate( SimilarWebCriteria.adjustMonth( SimilarWebCriteria.getValidSince( SimilarWebCriteria.getTimely( criteria.getSince() , "daily" ) ) , -1 ) , "yyyy-MM-dd" ).split( "-" ) ;
	                    		startDateAggMonths = new ArrayList<String>( Arrays.asList( startDateParts ) ) ;
	                		}
	                		
	                		if( startDateAggMonths!=null && startDateAggMonths.size() > 2 ) {
	                			
	                			startDateAggMonths.remove( startDateAggMonths.size()-1 ) ;
	                		}
	                		
	                		List<String> dateAggMonths = null;
	                		if( date.contains( "-" ) ) {
	                			
	                			String[] dateParts = date.split( "-" ) ;
	                    		dateAggMonths = new ArrayList<String>( Arrays.asList( dateParts ) ) ;
	                		}
	                		
	                		if( dateAggMonths!=null && dateAggMonths.size() > 2 ) {
	                			
	                			dateAggMonths.remove( dateAggMonths.size()-1 ) ;
	                		}
	                		
	                		if( !equalLists( startDateAggMonths , dateAggMonths ) ) {
	                			
	                			timestampValueArrayJson.put( timestampValueArrayJson.length() , pagesPerVisitJson ) ;
	                		}
	            		}

	    				if( apiResponse_granularity != null && apiResponse_granularity.equalsIgnoreCase( "daily" ) ) {
	    					
	    					time = SimilarWebCriteria.adjustDay( time , 1 ) ;
	    				}
	    				else if( apiResponse_granularity != null && apiResponse_granularity.equalsIgnoreCase( "weekly" ) ) {
	    					
	    					time = SimilarWebCriteria.adjustDay( time , 1 * 7 ) ;
	    				}
	    				else if( apiResponse_granularity != null && apiResponse_granularity.equalsIgnoreCase( "monthly" ) ) {
	    					
	    					time = SimilarWebCriteria.adjustMonth( time , 1 ) ;
	    				}
	    				else {
	    					
	    					time = SimilarWebCriteria.adjustMonth( time , 1 ) ;
	    				}
	    			}
	    		}
        		
            	// In the fill branch the array is written back even when no dates were found,
            	// leaving an empty pages_per_visit.
            	apiResponseJson.put( "pages_per_visit" , timestampValueArrayJson ) ;
        	}
        	
        	// pages_per_visit_avg is the divided sum; there is no separate sum key.
        	apiResponseJson.put( "pages_per_visit_avg" , sum ) ;
        	apiResponseJson.put( "pages_per_visit_latest" , latest ) ;
        	if( change!=null ) {
        	
        		apiResponseJson.put( "pages_per_visit_change" , change ) ;
        	}

        	if( percentChange!=null ) {
            	
        		apiResponseJson.put( "pages_per_visit_percent_change" , percentChange ) ;
        	}
        }

        return apiResponseJson.toString() ;
    }

    /**
     * Bounce rate for combined desktop and mobile traffic.
     */
    public String getBounceRateTotal_granularity( SimilarWebCriteria criteria ) throws Exception {
    	
    	return getBounceRate_granularity( criteria , "desktop_mobile" ) ;
    }

    /**
     * Bounce rate for desktop traffic.
     */
    public String getBounceRateDesktop_granularity( SimilarWebCriteria criteria ) throws Exception {
    	
    	return getBounceRate_granularity( criteria , "desktop" ) ;
    }

    /**
     * Bounce rate for mobile web traffic.
     */
    public String getBounceRateMobile_granularity( SimilarWebCriteria criteria ) throws Exception {
    	
    	return getBounceRate_granularity( criteria , "mobile" ) ;
    }

    /*
     * Builds the bounce-rate request URL, queries the API (or generates sample data
     * when no token is set), and then averages and aligns the bounce-rate series.
     */
    private String getBounceRate_granularity(SimilarWebCriteria swCriteria, String device) throws Exception {
        // Same version and path choice as the other engagement helpers; mobile uses v2.
        String urlBounceRate = apiUrl;
        if (device.equals("desktop_mobile")) {
            urlBounceRate += "/v1/";
        }
        else if (device.equals("desktop")) {
            urlBounceRate += "/v1/";
        }
        else if (device.equals("mobile")) {
            urlBounceRate += "/v2/";
        }
        urlBounceRate += "website/";
        String domain = SimilarWebCriteria.normalizeDomainName(swCriteria.getDomainName());
        urlBounceRate += domain;
        if (device.equals("desktop_mobile")) {
            urlBounceRate += "/total-traffic-and-engagement/";
        }
        else if (device.equals("desktop")) {
            urlBounceRate += "/traffic-and-engagement/";
        }
        else if (device.equals("mobile")) {
            urlBounceRate += "/mobile-web/";
        }
        urlBounceRate += "bounce-rate";
        urlBounceRate += "?api_key=" + token;
        Long fromDate = swCriteria.getSince();
        // lMonth is one month before the valid since, plus the offset; sPeriod is its yyyy-MM-dd
        // text and also serves as the non-null guard before front-month matching.
        Long lMonth = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(fromDate, "daily")), (-1 + swCriteria.getOffsetSinceMonth()));
        String sPeriod = SimilarWebCriteria.normalizeDate(lMonth, "yyyy-MM-dd");
        urlBounceRate += "&start_date=" + sPeriod;
        Long untilDate = swCriteria.getUntil();
        String until = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(untilDate, "daily"), -30), "yyyy-MM-dd");
        urlBounceRate += "&end_date=" + until;
        Boolean main_domain_only = swCriteria.getMainDomainOnly();
        urlBounceRate += "&main_domain_only=" + main_domain_only;
        String granularity = swCriteria.getGranularity();
        urlBounceRate += "&granularity=" + granularity;
        urlBounceRate += "&country=th";
        if (debugMode) {
            // the API key is masked in the printed URL
            System.out.println(urlBounceRate.replace("api_key=" + token, "api_key=****"));
        }
        JSONObject json;
        Boolean isAvailable = (token != null) && (!token.isEmpty());
        if (isAvailable) {
            try {
                json = Unirest.get(urlBounceRate)
                        .header("accept", "application/json")
                        .asJson().getBody().getObject();
                if (debugMode) {
                    System.out.println(json);
                }
                if (json.has("meta")) {
                    JSONObject jMeta = json.getJSONObject("meta");
                    if (jMeta.has("status")) {
                        String status = jMeta.getString("status");
                        if (status.toLowerCase().equals("error")) {
                            if (jMeta.has("error_message")) {
                                String error_message = jMeta.getString("error_message");
                                // Empty statement: a no-data message leaves json as received, and
                                // the summary then works on whatever bounce_rate it holds.
                                if (error_message.toLowerCase().contains("data not found") || error_message.toLowerCase().contains("no data")) {
                                    ;
                                }
                                else if (error_message.toLowerCase().contains("dates not in range")) {
                                    swCriteria.setOffsetSinceMonth(swCriteria.getOffsetSinceMonth() + 1);
                                    if (swCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                        return getBounceRate_granularity(swCriteria, device);
                                    }
                                    throw new Exception(error_message);
                                }
                                else {
                                    throw new Exception(error_message);
                                }
                            }
                        }
                    }
                }
                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    if (error.has("message")) {
                        String message = error.getString("message");
                        if (message.toLowerCase().contains("data not found") || message.toLowerCase().contains("no data")) {
                            ;
                        }
                        else if (message.toLowerCase().contains("dates not in range")) {
                            swCriteria.setOffsetSinceMonth(swCriteria.getOffsetSinceMonth() + 1);
                            if (swCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                return getBounceRate_granularity(swCriteria, device);
                            }
                            throw new Exception(message);
                        }
                        else {
                            throw new Exception(message);
                        }
                    }
                }
                if (json.has("Error")) {
                    JSONObject error = json.getJSONObject("Error");
                    if (error.has("Message")) {
                        String message = error.getString("Message");
                        if (message.toLowerCase().contains("data not found") || message.toLowerCase().contains("no data")) {
                            ;
                        }
                        else if (message.toLowerCase().contains("dates not in range")) {
                            swCriteria.setOffsetSinceMonth(swCriteria.getOffsetSinceMonth() + 1);
                            if (swCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                return getBounceRate_granularity(swCriteria, device);
                            }
                            throw new Exception(message);
                        }
                        else {
                            throw new Exception(message);
                        }
                    }
                }
            }
            catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        }
        else {
            json = new org.json.JSONObject();
            org.json.JSONObject objInput = new org.json.JSONObject();
            objInput.put("domain", domain);
            objInput.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(fromDate, "daily"), "yyyy-MM-dd"));
            objInput.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(untilDate, "daily"), "yyyy-MM-dd"));
            objInput.put("country", "th");
            objInput.put("granularity", granularity);
            objInput.put("main_domain_only", main_domain_only);
            org.json.JSONObject objMeta = new org.json.JSONObject();
            objMeta.put("request", objInput);
            objMeta.put("status", "Success");
            objMeta.put("last_updated", until);
            json.put("meta", objMeta);
            JSONArray arrBounceRate = new JSONArray();
            Long timely = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getTimely(fromDate, "daily"), -1);
            for(;timely <= SimilarWebCriteria.getTimely(untilDate, "monthly");) {
                org.json.JSONObject objBounceRate = new org.json.JSONObject();
                objBounceRate.put("date", SimilarWebCriteria.normalizeDate(timely, "yyyy-MM-dd"));
                // Generated rates are fractions: randDouble(0, 100) / 100 lies from 0 up to 1.
                objBounceRate.put("bounce_rate", randDouble(MIN_PERCENT, MAX_PERCENT)/100);
                arrBounceRate.put(arrBounceRate.length(), objBounceRate);
                if ((granularity != null) && granularity.equalsIgnoreCase("daily")) {
                    timely = SimilarWebCriteria.adjustDay(timely, 1);
                }
                else if ((granularity != null) && granularity.equalsIgnoreCase("weekly")) {
                    timely = SimilarWebCriteria.adjustDay(timely, 7);
                }
                else if ((granularity != null) && granularity.equalsIgnoreCase("monthly")) {
                    timely = SimilarWebCriteria.adjustMonth(timely, 1);
                }
                else {
                    timely = SimilarWebCriteria.adjustMonth(timely, 1);
                }
            }
            json.put("bounce_rate", arrBounceRate);
        }
        if (json.has("bounce_rate")) {
            JSONArray arrBounceRate;
            try {
                arrBounceRate = json.getJSONArray("bounce_rate");
                if (arrBounceRate == null) {
                    arrBounceRate = new JSONArray();
                }
            }
            catch (Exception e) {
                arrBounceRate = new JSONArray();
            }
            Double bounceRateAvg = 0D;
            Double bounceRateLatest = 0D;
            Double bounceRateChange = null;
            Double bounceRatePctChange = null;
            Boolean hasExtraMonthFront = false;
            List<Integer> toRemoveState = new ArrayList<>();
            Integer length = arrBounceRate.length();
            // The boxed Integer index is passed to contains, which compares by value, so the
            // lookup of flagged indices still works.
            for (Integer i = 0; i < length; i++) {
                JSONObject objBounceRate = arrBounceRate.getJSONObject(i);
                String sTime = null;
                if (objBounceRate.has("date")) {
                    sTime = objBounceRate.getString("date");
                }
                if (sPeriod != null && sTime != null) {
                    List<String> lPeriod = null;
                    if (sPeriod.contains("-")) {
                        String[] periodParts = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(fromDate, "daily")), -1), "yyyy-MM-dd").split("-");
                        lPeriod = new ArrayList<>(Arrays.asList(periodParts));
                    }
                    if (lPeriod != null && lPeriod.size() > 2) {
                        lPeriod.remove(lPeriod.size() - 1);
                    }
                    List<String> lTime = null;
                    if (sTime.contains("-")) {
                        String[] timeParts = sTime.split("-");
                        lTime = new ArrayList<>(Arrays.asList(timeParts));
                    }
                    if (lTime != null && lTime.size() > 2) {
                        lTime.remove(lTime.size() - 1);
                    }
                    if (equalLists(lPeriod, lTime)) {
                        toRemoveState.add(i);
                        hasExtraMonthFront = true;
                    }
                }
                if (objBounceRate.has("bounce_rate")) {
                    Double bounceRate = 0D;
                    try {
                        bounceRate = objBounceRate.getDouble("bounce_rate");
                    }
                    catch (Exception e) {
                    }
                    // Every entry in the marked month is left out of the average when there are
                    // at least two entries.
                    if (!toRemoveState.contains(i) || length < 2) {
                        bounceRateAvg = bounceRateAvg + bounceRate;
                    }
                    if (i < length - 1) {
                        JSONObject objNextBounceRate = arrBounceRate.getJSONObject(i + 1);
                        if (objNextBounceRate.has("bounce_rate")) {
                            Double nextBounceRate = 0D;
                            try {
                                nextBounceRate = objNextBounceRate.getDouble("bounce_rate");
                            }
                            catch (Exception e) {
                            }
                            // The last pair wins: 0.4 then 0.5 gives a change of 0.1 and a percent
                            // change of 0.25.
                            bounceRateChange = nextBounceRate - bounceRate;
                            if (bounceRate != 0D) {
                                bounceRatePctChange = bounceRateChange/bounceRate;
                            }
                        }
                    }
                    else {
                        bounceRateLatest = bounceRate;
                    }
                }
            }
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject objBounceRate = arrBounceRate.getJSONObject(i);
                    Double bounceRate = null;
                    try {
                        bounceRate = objBounceRate.getDouble("bounce_rate");
                    }
                    catch (Exception e) {
                    }
                    if (bounceRate == null) {
                        objBounceRate.put("bounce_rate", 0D);
                        arrBounceRate.put(i, objBounceRate);
                    }
                }
                if (hasExtraMonthFront) {
                    for (Integer index : toRemoveState) {
                        arrBounceRate.remove(0);
                    }
                    json.put("bounce_rate", arrBounceRate);
                    // The divisor drops by the number of excluded entries, e.g. 13 monthly
                    // entries with the first marked average the remaining 12.
                    length -= toRemoveState.size();
                }
                // A lone entry is summed even when marked, so with none left it is the average.
                bounceRateAvg /= Math.max(length, 1);
            }
            else {
                // Empty series: zero rows are generated over meta.request's range, leaving out the
                // front month, and the averages stay 0.
                String sRequestStartDate = null;
                String sRequestEndDate = null;
                String sRequestGranularity = null;
                if (json.has("meta")) {
                    JSONObject objMeta = json.getJSONObject("meta");
                    if (objMeta.has("request")) {
                        JSONObject objRequest = objMeta.getJSONObject("request");
                        if (objRequest.has("start_date")) {
                            sRequestStartDate = objRequest.getString("start_date");
                        }
                        if (objRequest.has("end_date")) {
                            sRequestEndDate = objRequest.getString("end_date");
                        }
                        if (objRequest.has("granularity")) {
                            sRequestGranularity = objRequest.getString("granularity");
                        }
                    }
                }
                if (sRequestStartDate != null && sRequestEndDate != null) {
                    Long timely = SimilarWebCriteria.getTimely(SimilarWebCriteria.getTimeFromString(sRequestStartDate, "yyyy-MM-dd"), "daily");
                    for(;timely <= SimilarWebCriteria.getTimely(SimilarWebCriteria.getTimeFromString(sRequestEndDate, "yyyy-MM-dd"), "daily");) {
                        JSONObject objBounceRate = new JSONObject();
                        String bounceRateTime = SimilarWebCriteria.normalizeDate(timely, "yyyy-MM-dd");
                        objBounceRate.put("date", bounceRateTime);
                        objBounceRate.put("bounce_rate", 0D);
                        if (sPeriod != null && bounceRateTime != null) {
                            List<String> lPeriod = null;
                            if (sPeriod.contains("-")) {
                                String[] periodParts = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(fromDate, "daily")), -1), "yyyy-MM-dd").split("-");
                                lPeriod = new ArrayList<>(Arrays.asList(periodParts));
                            }
                            if (lPeriod != null && lPeriod.size() > 2) {
                                lPeriod.remove(lPeriod.size() - 1);
                            }
                            List<String> lTime = null;
                            if (bounceRateTime.contains("-")) {
                                String[] timeParts = bounceRateTime.split("-");
                                lTime = new ArrayList<>(Arrays.asList(timeParts));
                            }
                            if (lTime != null && lTime.size() > 2) {
                                lTime.remove(lTime.size() - 1);
                            }
                            if (!equalLists(lPeriod, lTime)) {
                                arrBounceRate.put(arrBounceRate.length(), objBounceRate);
                            }
                        }
                        if ((sRequestGranularity != null) && sRequestGranularity.equalsIgnoreCase("daily")) {
                            timely = SimilarWebCriteria.adjustDay(timely, 1);
                        }
                        else if ((sRequestGranularity != null) && sRequestGranularity.equalsIgnoreCase("weekly")) {
                            timely = SimilarWebCriteria.adjustDay(timely, 7);
                        }
                        else if ((sRequestGranularity != null) && sRequestGranularity.equalsIgnoreCase("monthly")) {
                            timely = SimilarWebCriteria.adjustMonth(timely, 1);
                        }
                        else {
                            timely = SimilarWebCriteria.adjustMonth(timely, 1);
                        }
                    }
                }
                json.put("bounce_rate", arrBounceRate);
            }
            // bounce_rate_avg and bounce_rate_latest are always written; there is no sum key.
            json.put("bounce_rate_avg", bounceRateAvg);
            json.put("bounce_rate_latest", bounceRateLatest);
            if (bounceRateChange != null) {
                json.put("bounce_rate_change", bounceRateChange);
            }
            if (bounceRatePctChange != null) {
                json.put("bounce_rate_percent_change", bounceRatePctChange);
            }
        }
        return json.toString();
    }

    // Traffic sources, from the API or, without a token, generated sample data
    public String getTrafficSources(SimilarWebCriteria criteria) throws Exception {
        // Asks for the monthly overview-share series of one domain. The response nests, under
        // visits and then the domain name, one object per source type holding a visits array of
        // organic and paid amounts, and each object gets total, organic and paid sum, average,
        // latest and month-over-month fields.
        String requestUrl = this.apiUrl + "/v1/website/";
        String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        requestUrl = requestUrl + domainName;
        requestUrl = requestUrl + "/traffic-sources/overview-share";
        requestUrl = requestUrl + "?api_key=" + this.token;
        // The start is one month before the valid since plus the offset, as in the series helpers.
        requestUrl = requestUrl + "&start_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), -1 + criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
        // lastUpdated is both the end date in the URL and the generated meta's last_updated.
        String lastUpdated = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
        requestUrl = requestUrl + "&end_date=" + lastUpdated;
        requestUrl = requestUrl + "&main_domain_only=" + criteria.getMainDomainOnly();
        requestUrl = requestUrl + "&country=th";
        if (this.debugMode) {
            // The API key is masked in the debug output
            System.out.println(this.token != null && !this.token.isEmpty() ? requestUrl.replace(this.token, "****") : requestUrl);
        }
        JSONObject data = null;
        if (this.token != null && !this.token.isEmpty()) {
            try {
                data = Unirest.get(requestUrl).header("accept", "application/json").asJson().getBody().getObject();
                if (this.debugMode) {
                    System.out.println(data);
                }
                if (data.has("meta")) {
                    JSONObject meta = data.getJSONObject("meta");
                    if (meta.has("status") && meta.getString("status").toLowerCase().equals("error") && meta.has("error_message")) {
                        String errorMessage = meta.getString("error_message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTrafficSources(criteria);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (data.has("error")) {
                    JSONObject error = data.getJSONObject("error");
                    if (error.has("message")) {
                        String errorMessage = error.getString("message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTrafficSources(criteria);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (data.has("Error")) {
                    JSONObject error = data.getJSONObject("Error");
                    if (error.has("Message")) {
                        String errorMessage = error.getString("Message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTrafficSources(criteria);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        } else {
            data = new JSONObject();
            JSONObject meta = new JSONObject();
            meta.put("request", new JSONObject());
            meta.getJSONObject("request").put("domain", domainName);
            meta.getJSONObject("request").put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            meta.getJSONObject("request").put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            meta.getJSONObject("request").put("country", "th");
            meta.getJSONObject("request").put("main_domain_only", criteria.getMainDomainOnly());
            meta.put("status", "Success");
            meta.put("last_updated", lastUpdated);
            data.put("meta", meta);
            JSONArray visitsArr = new JSONArray();
            // query_dates => monthly 
            // visits => Direct, Referrals, Search, Social, Mail, Display Ads
            for (String sourceType : SimilarWebDriver.TRAFFIC_SOURCES) {
                JSONObject visits = new JSONObject();
                JSONArray visitsArr2 = new JSONArray();
                // Monthly rows from one month before since to the until month; organic amounts run
                // from 10000 and paid amounts from 0 up to 10000.
                for (Long queryDate = SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), -1); queryDate <= SimilarWebCriteria.getTimely(criteria.getUntil(), "monthly"); queryDate = SimilarWebCriteria.adjustMonth(queryDate, 1)) {
                    JSONObject result = new JSONObject();
                    result.put("date", SimilarWebCriteria.normalizeDate(queryDate, "yyyy-MM-dd"));
                    result.put("organic", SimilarWebDriver.randDouble(SimilarWebDriver.MIN_ORGANIC, SimilarWebDriver.MAX_ORGANIC));
                    result.put("paid", SimilarWebDriver.randDouble(SimilarWebDriver.MIN_PAID, SimilarWebDriver.MAX_PAID));
                    visitsArr2.put(visitsArr2.length(), result);
                }
                visits.put("source_type", sourceType);
                visits.put("visits", visitsArr2);
                visitsArr.put(visitsArr.length(), visits);
            }
            JSONObject sources = new JSONObject();
            // The array is keyed by the normalized domain, the same key the summary looks up, so a
            // response keyed differently gets no summary fields.
            sources.put(domainName, visitsArr);
            data.put("visits", sources);
        }
        if (data.has("visits")) {
            JSONObject sources = null;
            try {
                sources = data.getJSONObject("visits");
            } catch (Exception e) {
                // A visits value that is not an object is replaced by one holding an empty array
                // for the domain, so the output keeps the expected shape.
                sources = new JSONObject();
                sources.put(domainName, new JSONArray());
            }
            if (sources != null && sources.has(domainName)) {
                JSONArray visitsArr = sources.getJSONArray(domainName);
                // The month before the valid since date (without the offset), as in the other
                // series summaries.
                String frontMonth = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), -1), "yyyy-MM");
                // Summarization and moving average
                for (Integer n = visitsArr.length(), i = 0; i < n; i++) {
                    JSONObject visits = visitsArr.getJSONObject(i);
                    if (visits.has("visits")) {
                        JSONArray visitsArr2 = visits.getJSONArray("visits");
                        // Total
                        Double visitsTotalSum = 0.0;
                        Double visitsTotalAvg = 0.0;
                        Double visitsTotalLatest = 0.0;
                        Double visitsTotalChange = null;
                        Double visitsTotalPercentChange = null;
                        // Organic
                        Double visitsOrganicSum = 0.0;
                        Double visitsOrganicAvg = 0.0;
                        Double visitsOrganicLatest = 0.0;
                        Double visitsOrganicChange = null;
                        Double visitsOrganicPercentChange = null;
                        // Paid
                        Double visitsPaidSum = 0.0;
                        Double visitsPaidAvg = 0.0;
                        Double visitsPaidLatest = 0.0;
                        Double visitsPaidChange = null;
                        Double visitsPaidPercentChange = null;
                        Boolean frontMonthFound = false;
                        Integer m = visitsArr2.length();
                        for (int j = 0; j < m; j++) {
                            JSONObject visitsDetail = visitsArr2.getJSONObject(j);
                            Double visitsTotalAmount = 0.0;
                            Double visitsOrganicAmount = 0.0;
                            Double visitsPaidAmount = 0.0;
                            // Only a row in the front month sets the flag.
                            if (visitsDetail.optString("date").startsWith(frontMonth)) {
                                frontMonthFound = true;
                            }
                            if (visitsDetail.has("organic")) {
                                try {
                                    visitsOrganicAmount = visitsDetail.getDouble("organic");
                                } catch (Exception e) {
                                }
                                // A row's total is organic plus paid; a missing field adds nothing
                                // and an unreadable one adds 0.
                                visitsTotalAmount += visitsOrganicAmount;
                            }
                            if (visitsDetail.has("paid")) {
                                try {
                                    visitsPaidAmount = visitsDetail.getDouble("paid");
                                } catch (Exception e) {
                                }
                                visitsTotalAmount += visitsPaidAmount;
                            }
                            // Sum up
                            if (!frontMonthFound || (j > 0 || m < 2)) {
                                visitsTotalSum += visitsTotalAmount;
                                visitsOrganicSum += visitsOrganicAmount;
                                visitsPaidSum += visitsPaidAmount;
                            }
                            // MOM
                            if (j < m - 1) {
                                JSONObject visitsDetail2 = visitsArr2.getJSONObject(j + 1);
                                Double visitsTotalAmount2 = 0.0;
                                Double visitsOrganicAmount2 = 0.0;
                                Double visitsPaidAmount2 = 0.0;
                                if (visitsDetail2.has("organic")) {
                                    try {
                                        visitsOrganicAmount2 = visitsDetail2.getDouble("organic");
                                    } catch (Exception e) {
                                    }
                                    visitsTotalAmount2 += visitsOrganicAmount2;
                                }
                                if (visitsDetail2.has("paid")) {
                                    try {
                                        visitsPaidAmount2 = visitsDetail2.getDouble("paid");
                                    } catch (Exception e) {
                                    }
                                    visitsTotalAmount2 += visitsPaidAmount2;
                                }
                                // MOM
                                visitsTotalChange = visitsTotalAmount2 - visitsTotalAmount;
                                // Here a zero base gives a percent change of 0.0 instead of
                                // leaving it unset.
                                if (visitsTotalAmount != 0.0) {
                                    visitsTotalPercentChange = visitsTotalChange / visitsTotalAmount;
                                } else {
                                    visitsTotalPercentChange = 0.0;
                                }
                                visitsOrganicChange = visitsOrganicAmount2 - visitsOrganicAmount;
                                if (visitsOrganicAmount != 0.0) {
                                    visitsOrganicPercentChange = visitsOrganicChange / visitsOrganicAmount;
                                } else {
                                    visitsOrganicPercentChange = 0.0;
                                }
                                visitsPaidChange = visitsPaidAmount2 - visitsPaidAmount;
                                if (visitsPaidAmount != 0.0) {
                                    visitsPaidPercentChange = visitsPaidChange / visitsPaidAmount;
                                } else {
                                    visitsPaidPercentChange = 0.0;
                                }
                            } else {
                                visitsTotalLatest = visitsTotalAmount;
                                visitsOrganicLatest = visitsOrganicAmount;
                                visitsPaidLatest = visitsPaidAmount;
                            }
                        }
                        // Average
                        if (m > 0) {
                            // Removes the first row when a front-month row was found anywhere in
                            // the series; the example averages 50 / 2 = 25.
                            if (frontMonthFound) {
                                visitsArr2.remove(0);
                                visits.put("visits", visitsArr2);
                                m = m - 1;
                            }
                            // A lone row is summed even as the baseline, so with none left it is the average.
                            visitsTotalAvg = visitsTotalSum / Math.max(m, 1);
                            visitsOrganicAvg = visitsOrganicSum / Math.max(m, 1);
                            visitsPaidAvg = visitsPaidSum / Math.max(m, 1);
                        }
                        // Total
                        visits.put("visits_total_sum", visitsTotalSum);
                        visits.put("visits_total_avg", visitsTotalAvg);
                        visits.put("visits_total_latest", visitsTotalLatest);
                        if (visitsTotalChange != null) {
                            visits.put("visits_total_change", visitsTotalChange);
                        }
                        if (visitsTotalPercentChange != null) {
                            visits.put("visits_total_percent_change", visitsTotalPercentChange);
                        }
                        // Organic
                        visits.put("visits_organic_sum", visitsOrganicSum);
                        visits.put("visits_organic_avg", visitsOrganicAvg);
                        visits.put("visits_organic_latest", visitsOrganicLatest);
                        if (visitsOrganicChange != null) {
                            visits.put("visits_organic_change", visitsOrganicChange);
                        }
                        if (visitsOrganicPercentChange != null) {
                            visits.put("visits_organic_percent_change", visitsOrganicPercentChange);
                        }
                        // Paid
                        visits.put("visits_paid_sum", visitsPaidSum);
                        visits.put("visits_paid_avg", visitsPaidAvg);
                        visits.put("visits_paid_latest", visitsPaidLatest);
                        if (visitsPaidChange != null) {
                            visits.put("visits_paid_change", visitsPaidChange);
                        }
                        if (visitsPaidPercentChange != null) {
                            visits.put("visits_paid_percent_change", visitsPaidPercentChange);
                        }
                    }
                    // Writes the annotated object back at its own index.
                    visitsArr.put(i, visits);
                }
                sources.put(domainName, visitsArr);
            }
            data.put("visits", sources);
        }
        return data.toString();
    }

    // Top referring sites, cut to at most the given number
    public String getTopReferringSites(SimilarWebCriteria criteria, Integer limit) throws Exception {
        // Returns the API's referrals list cut to its first limit entries, in the order received;
        // nothing is merged, pinged or sorted.
        String requestUrl = this.apiUrl + "/v1/website/";
        String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        requestUrl = requestUrl + domainName;
        requestUrl = requestUrl + "/traffic-sources/referrals";
        requestUrl = requestUrl + "?api_key=" + this.token;
        // The start is the valid since plus the offset, with no extra month before it, and no
        // front-month stripping follows.
        requestUrl = requestUrl + "&start_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), 0 + criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
        String lastUpdated = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
        requestUrl = requestUrl + "&end_date=" + lastUpdated;
        requestUrl = requestUrl + "&main_domain_only=" + criteria.getMainDomainOnly();
        requestUrl = requestUrl + "&country=th";
        if (this.debugMode) {
            // The API key is masked in the debug output
            System.out.println(this.token != null && !this.token.isEmpty() ? requestUrl.replace(this.token, "****") : requestUrl);
        }
        JSONObject data = null;
        if (this.token != null && !this.token.isEmpty()) {
            try {
                data = Unirest.get(requestUrl).header("accept", "application/json").asJson().getBody().getObject();
                if (this.debugMode) {
                    System.out.println(data);
                }
                if (data.has("meta")) {
                    JSONObject meta = data.getJSONObject("meta");
                    if (meta.has("status") && meta.getString("status").toLowerCase().equals("error") && meta.has("error_message")) {
                        String errorMessage = meta.getString("error_message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopReferringSites(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (data.has("error")) {
                    JSONObject error = data.getJSONObject("error");
                    if (error.has("message")) {
                        String errorMessage = error.getString("message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopReferringSites(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (data.has("Error")) {
                    JSONObject error = data.getJSONObject("Error");
                    if (error.has("Message")) {
                        String errorMessage = error.getString("Message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopReferringSites(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        } else {
            data = new JSONObject();
            JSONObject meta = new JSONObject();
            meta.put("request", new JSONObject());
            meta.getJSONObject("request").put("domain", domainName);
            meta.getJSONObject("request").put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            meta.getJSONObject("request").put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            meta.getJSONObject("request").put("country", "th");
            meta.getJSONObject("request").put("main_domain_only", criteria.getMainDomainOnly());
            meta.put("status", "Success");
            meta.put("last_updated", lastUpdated);
            data.put("meta", meta);
            JSONArray referralsArr = new JSONArray();
            // Shuffles the shared list in place, so the new order stays for later calls and for
            // getAlsoVisitedWebsites.
            Collections.shuffle(SAMPLE_A_URLS);
            Double sumShare = 0.0;
            for (String url : SAMPLE_A_URLS) {
                JSONObject referral = new JSONObject();
                referral.put("domain", url);
                // The bound is 100 minus the whole part of the running total, which is kept in
                // fractions: shares 0.6 and 0.5 make 1.1, so the next draw is from 0 to 99 before
                // dividing by 100.
                Double v = randDouble(MIN_PERCENT, MAX_PERCENT - sumShare.intValue()) / 100.0;
                sumShare += v;
                referral.put("share", v);
                referralsArr.put(referralsArr.length(), referral);
            }
            data.put("referrals", referralsArr);
        }
        if (data.has("referrals")) {
            JSONArray limitedReferrals = new JSONArray();
            JSONArray referrals;
            try {
                referrals = data.getJSONArray("referrals");
                if (referrals == null) {
                    referrals = new JSONArray();
                }
            } catch (Exception e) {
                referrals = new JSONArray();
            }
            for (Integer n = referrals.length(), i = 0; i < n; i++) {
                JSONObject referral = referrals.getJSONObject(i);
                // Breaks at the first index that reaches limit, so a limit of 0 yields an empty
                // list.
                if (i >= limit) {
                    break;
                }
                limitedReferrals.put(i, referral);
            }
            data.put("referrals", limitedReferrals);
        }
        return data.toString();
    }

    /**
     * Outgoing-referrals counterpart of getTopReferringSites, with the same dates and error
     * handling, returning the list cut to the first jsonLimit entries.
     */
    public String getTopDestinationSites(SimilarWebCriteria criteria, Integer jsonLimit) throws Exception {
        String urlBase = apiUrl +
                "/v1/website/";
        String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        urlBase = urlBase +
                domainName +
                "/traffic-sources/outgoing-referrals";
        urlBase = urlBase +
                "?api_key=" +
                token;
        String startDate = SimilarWebCriteria.normalizeDate(
                SimilarWebCriteria.adjustMonth(
                        SimilarWebCriteria.getValidSince(
                                SimilarWebCriteria.getTimely(criteria.getSince(), "daily")
                        ), 
                        0 + criteria.getOffsetSinceMonth()
                ), 
                "yyyy-MM-dd"
        );
        String endDate = SimilarWebCriteria.normalizeDate(
                SimilarWebCriteria.adjustDay(
                        SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), 
                        -30
                ), 
                "yyyy-MM-dd"
        );
        urlBase = urlBase +
                "&start_date=" +
                startDate;
        urlBase = urlBase +
                "&end_date=" +
                endDate;
        Boolean mainDomainOnly = criteria.getMainDomainOnly();
        urlBase = urlBase +
                "&main_domain_only=" +
                mainDomainOnly;
        urlBase = urlBase +
                "&country=th";
        // the API key is masked so it does not end up in the output
        if (this.debugMode) System.out.println(token == null || token.isEmpty() ? urlBase : urlBase.replace(token, "***"));
        JSONObject jsonObject = null;
        Boolean hasToken = (this.token != null && !this.token.isEmpty());
        if (hasToken) {
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest
                        .get(urlBase)
                        .header("accept", "application/json")
                        .asJson();
                jsonObject = jsonResponse.getBody().getObject();
                if (this.debugMode) {
                    System.out.println(jsonObject);
                }
                if (jsonObject.has("meta")) {
                    JSONObject objectMeta = jsonObject.getJSONObject("meta");
                    if (objectMeta.has("status") && objectMeta.getString("status").toLowerCase().equals("error")) {
                        if (objectMeta.has("error_message")) {
                            String errorMessage = objectMeta.getString("error_message");
                            if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                // missing data is not treated as an error
                            } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopDestinationSites(criteria, jsonLimit);
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            } else {
                                throw new Exception(errorMessage);
                            }
                        }
                    }
                }
                if (jsonObject.has("error")) {
                    JSONObject objectError = jsonObject.getJSONObject("error");
                    if (objectError.has("message")) {
                        String errorMessage = objectError.getString("message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                            // missing data is not treated as an error
                        } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                            criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                            if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                return getTopDestinationSites(criteria, jsonLimit);
                            } else {
                                throw new Exception(errorMessage);
                            }
                        } else {
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (jsonObject.has("Error")) {
                    JSONObject objectError = jsonObject.getJSONObject("Error");
                    if (objectError.has("Message")) {
                        String errorMessage = objectError.getString("Message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                            // missing data is not treated as an error
                        } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                            criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                            if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                return getTopDestinationSites(criteria, jsonLimit);
                            } else {
                                throw new Exception(errorMessage);
                            }
                        } else {
                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch(UnirestException ue) {
                throw new Exception(ue.getMessage());
            }
        } else {
            // urls is the shared SAMPLE_B_URLS list itself, so the shuffle below reorders it for
            // getSimilarSites too.
            List<String> urls = SAMPLE_B_URLS;
            jsonObject = new JSONObject();
            JSONObject jsonObjectMetaRequest = new JSONObject();
            jsonObjectMetaRequest.put("domain", domainName);
            jsonObjectMetaRequest.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            jsonObjectMetaRequest.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            jsonObjectMetaRequest.put("country", "th");
            jsonObjectMetaRequest.put("main_domain_only", mainDomainOnly);
            JSONObject jsonObjectMeta = new JSONObject();
            jsonObjectMeta.put("request", jsonObjectMetaRequest);
            jsonObjectMeta.put("status", "Success");
            jsonObjectMeta.put("last_updated", endDate);
            jsonObject.put("meta", jsonObjectMeta);
            JSONArray jsonArrayReferrals = new JSONArray();
            Collections.shuffle(urls);
            Double countShare = 0.0;
            for (String u : urls) {
                JSONObject object = new JSONObject();
                object.put("domain", u);
                // Same shrinking bound as the referral mock, based on the whole part of the
                // running fractional total.
                Double share = randDouble(MIN_PERCENT, (MAX_PERCENT - countShare.intValue())) / 100.0;
                countShare += share;
                object.put("share", share);
                jsonArrayReferrals.put(
                        jsonArrayReferrals.length(),
                        object
                );
            }
            jsonObject.put("referrals", jsonArrayReferrals);
        }
        if (jsonObject.has("referrals")) {
            JSONArray jsonArrayReferrals = new JSONArray();
            JSONArray sourceArrayReferrals;
            try {
                sourceArrayReferrals = jsonObject.getJSONArray("referrals");
                if (sourceArrayReferrals == null) sourceArrayReferrals = new JSONArray();
            } catch (Exception e) {
                sourceArrayReferrals = new JSONArray();
            }
            Integer nLoop = sourceArrayReferrals.length();
            for (int i = 0; i < nLoop; i++) {
                JSONObject object = sourceArrayReferrals.getJSONObject(i);
                // The limit test runs after the entry is read, so every index below jsonLimit is
                // copied.
                if (i >= jsonLimit) break;
                jsonArrayReferrals.put(i, object);
            }
            jsonObject.put("referrals", jsonArrayReferrals);
        }
        return jsonObject.toString();
    }
    
    /**
     * Pages through the older orgsearch endpoint, deduplicating terms across pages and returning
     * them under organic_keywords. Paging ends when a page adds no new term, when a response has
     * no Data, or when both loop conditions fail.
     */
    @Deprecated
    public String getOrganicKeywordsDeprecated(SimilarWebCriteria criteria, Integer iterLimit) throws Exception {
        JSONArray jsonArrayOrganicKeywords = new JSONArray();
        List<String> validSearchTerms = new ArrayList<String>();
        // iter is the page number sent as page and grows by one each pass. With iterLimit 25,
        // paging goes on while fewer than 25 terms are held or while iter * 10 is at most 25.
        for (Integer iter = 1, limit = 10; 
                jsonArrayOrganicKeywords.length() < iterLimit || iter * limit <= iterLimit;
                ) {
            String urlBase = apiUrl +
                    "/Site/";
            String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
            urlBase = urlBase +
                    domainName +
                    "/v1/orgsearch?Format=JSON";
            urlBase = urlBase +
                    "&UserKey=" +
                    token;
            // Dates use MM-yyyy for this endpoint, unlike the yyyy-MM-dd of the v1 paths.
            String startDate = SimilarWebCriteria.normalizeDate(
                    SimilarWebCriteria.adjustMonth(
                            SimilarWebCriteria.getValidSince(
                                    SimilarWebCriteria.getTimely(criteria.getSince(), "daily")
                            ), 
                            0 + criteria.getOffsetSinceMonth()
                    ), 
                    "MM-yyyy"
            );
            String endDate = SimilarWebCriteria.normalizeDate(
                    SimilarWebCriteria.adjustDay(
                            SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), 
                            -30
                    ), 
                    "MM-yyyy"
            );
            urlBase = urlBase +
                    "&start=" +
                    startDate;
            urlBase = urlBase +
                    "&end=" +
                    endDate;
            Boolean mainDomainOnly = criteria.getMainDomainOnly();
            urlBase = urlBase +
                    "&md=" +
                    mainDomainOnly;
            // iter++ both writes the current page into the URL and advances the counter for the
            // next pass.
            urlBase = urlBase +
                    "&page=" +
                    (iter++);
            urlBase = urlBase +
                    "&country=th";
            // the API key is masked so it does not end up in the output
            if (this.debugMode) System.out.println(token == null || token.isEmpty() ? urlBase : urlBase.replace(token, "***"));
            JSONObject jsonObject = null;
            Boolean hasToken = (this.token != null && !this.token.isEmpty());
            if (hasToken) {
                try {
                    HttpResponse<JsonNode> jsonResponse = Unirest
                            .get(urlBase)
                            .header("accept", "application/json")
                            .asJson();
                    jsonObject = jsonResponse.getBody().getObject();
                    if (this.debugMode) {
                        System.out.println(jsonObject);
                    }
                    if (jsonObject.has("meta")) {
                        JSONObject objectMeta = jsonObject.getJSONObject("meta");
                        if (objectMeta.has("status") && objectMeta.getString("status").toLowerCase().equals("error")) {
                            if (objectMeta.has("error_message")) {
                                String errorMessage = objectMeta.getString("error_message");
                                if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                    // missing data is not treated as an error
                                } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                    criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                    if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                        // A date-range retry restarts the whole method, discarding
                                        // the terms gathered from earlier pages.
                                        return getOrganicKeywordsDeprecated(criteria, iterLimit);
                                    } else {
                                        throw new Exception(errorMessage);
                                    }
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            }
                        }
                    }
                    if (jsonObject.has("error")) {
                        JSONObject objectError = jsonObject.getJSONObject("error");
                        if (objectError.has("message")) {
                            String errorMessage = objectError.getString("message");
                            if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                // missing data is not treated as an error
                            } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getOrganicKeywordsDeprecated(criteria, iterLimit);
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            } else {
                                throw new Exception(errorMessage);
                            }
                        }
                    }
                    if (jsonObject.has("Error")) {
                        JSONObject objectError = jsonObject.getJSONObject("Error");
                        if (objectError.has("Message")) {
                            String errorMessage = objectError.getString("Message");
                            if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                // missing data is not treated as an error
                            } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getOrganicKeywordsDeprecated(criteria, iterLimit);
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            } else {
                                throw new Exception(errorMessage);
                            }
                        }
                    }
                } catch(UnirestException ue) {
                    throw new Exception(ue.getMessage());
                }
            } else {
                jsonObject = new JSONObject();
                JSONArray objects = new JSONArray();
                // Each token-less page reshuffles the shared pool. The first row is the domain's
                // text before its first dot, such as example for example.com.
                Collections.shuffle(SAMPLE_ORGANIC_KEYWORDS);
                Double countVisit = 0.0;
                if (domainName.contains(".") && objects.length() < iterLimit) {
                    JSONObject object = new JSONObject();
                    object.put("SearchTerm", domainName.substring(0, domainName.indexOf(".")));
                    // Visits are shares under the shrinking bound used by the referral mocks;
                    // Change lies from -0.1 to 0.1.
                    Double visit = randDouble(MIN_PERCENT, (MAX_PERCENT - countVisit.intValue())) / 100.0;
                    countVisit += visit;
                    object.put("Visits", visit);
                    object.put(
                        "Change", 
                        randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100.0
                    );
                    objects.put(
                            objects.length(),
                            object
                    );
                }
                for (String s : SAMPLE_ORGANIC_KEYWORDS) {
                    JSONObject object = new JSONObject();
                    object.put("SearchTerm", s);
                    Double visit = randDouble(MIN_PERCENT, (MAX_PERCENT - countVisit.intValue())) / 100.0;
                    countVisit += visit;
                    object.put("Visits", visit);
                    object.put(
                        "Change", 
                        randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100.0
                    );
                    objects.put(
                            objects.length(),
                            object
                    );
                    // Stops once iterLimit rows are built, counting the domain row.
                    if (objects.length() >= iterLimit) break;
                }
                jsonObject.put("Data", objects);
            }
            // In the token-less path the second page again starts with the domain row, which is
            // already known, so that page adds nothing and paging stops.
            if (jsonObject.has("Data")) {
                JSONArray objects;
                try {
                    objects = jsonObject.getJSONArray("Data");
                    if (objects == null) objects = new JSONArray();
                } catch (Exception e) {
                    objects = new JSONArray();
                }
                // The term count before this page, used afterwards to see whether the page added
                // anything.
                Integer nKnownTerms = validSearchTerms.size();
                Integer nLoop = objects.length();
                for (int i = 0; i < nLoop; i++) {
                    JSONObject object = objects.getJSONObject(i);
                    if (!object.has("SearchTerm")) continue;
                    String keywords = object.getString("SearchTerm");
                    // The first repeated term ends the reading of this page, so later terms on it
                    // are ignored even if new.
                    if (validSearchTerms.contains(keywords)) break;
                    validSearchTerms.add(keywords);
                    jsonArrayOrganicKeywords.put(jsonArrayOrganicKeywords.length(), object);
                }
                // A page that adds no new term ends paging, since a source that repeats itself
                // would otherwise be asked forever.
                if (validSearchTerms.size() == nKnownTerms) break;
            } else {
                // A response without Data ends paging at once.
                break;
            }
        }
        // Only the collected terms are returned, with no meta.
        JSONObject jsonObjectUpdated = new JSONObject();
        jsonObjectUpdated.put("organic_keywords", jsonArrayOrganicKeywords);
        return jsonObjectUpdated.toString();
    }
    
    /**
     * Paid-search twin of getOrganicKeywordsDeprecated with the same paging, deduplication and
     * sample rules, returning paid_keywords.
     */
    @Deprecated
    public String getPaidKeywordsDeprecated(SimilarWebCriteria criteria, Integer iterLimit) throws Exception {
        JSONArray jsonArrayPaidKeywords = new JSONArray();
        List<String> validSearchTerms = new ArrayList<String>();
        for (Integer iter = 1, limit = 10; 
                jsonArrayPaidKeywords.length() < iterLimit || iter * limit <= iterLimit;
                ) {
            String urlBase = apiUrl +
                    "/Site/";
            String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
            urlBase = urlBase +
                    domainName +
                    "/v1/paidsearch?Format=JSON";
            urlBase = urlBase +
                    "&UserKey=" +
                    token;
            String startDate = SimilarWebCriteria.normalizeDate(
                    SimilarWebCriteria.adjustMonth(
                            SimilarWebCriteria.getValidSince(
                                    SimilarWebCriteria.getTimely(criteria.getSince(), "daily")
                            ), 
                            0 + criteria.getOffsetSinceMonth()
                    ), 
                    "MM-yyyy"
            );
            String endDate = SimilarWebCriteria.normalizeDate(
                    SimilarWebCriteria.adjustDay(
                            SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), 
                            -30
                    ), 
                    "MM-yyyy"
            );
            urlBase = urlBase +
                    "&start=" +
                    startDate;
            urlBase = urlBase +
                    "&end=" +
                    endDate;
            Boolean mainDomainOnly = criteria.getMainDomainOnly();
            urlBase = urlBase +
                    "&md=" +
                    mainDomainOnly;
            // Same page counter as the organic version: the current value is sent and then
            // advanced.
            urlBase = urlBase +
                    "&page=" +
                    (iter++);
            urlBase = urlBase +
                    "&country=th";
            // the API key is masked so it does not end up in the output
            if (this.debugMode) System.out.println(token == null || token.isEmpty() ? urlBase : urlBase.replace(token, "***"));
            JSONObject jsonObject = null;
            Boolean hasToken = (this.token != null && !this.token.isEmpty());
            if (hasToken) {
                try {
                    HttpResponse<JsonNode> jsonResponse = Unirest
                            .get(urlBase)
                            .header("accept", "application/json")
                            .asJson();
                    jsonObject = jsonResponse.getBody().getObject();
                    if (this.debugMode) {
                        System.out.println(jsonObject);
                    }
                    if (jsonObject.has("meta")) {
                        JSONObject objectMeta = jsonObject.getJSONObject("meta");
                        if (objectMeta.has("status") && objectMeta.getString("status").toLowerCase().equals("error")) {
                            if (objectMeta.has("error_message")) {
                                String errorMessage = objectMeta.getString("error_message");
                                if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                    // missing data is not treated as an error
                                } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                    criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                    if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                        // A date-range retry restarts paging from the first page
                                        // with nothing kept.
                                        return getPaidKeywordsDeprecated(criteria, iterLimit);
                                    } else {
                                        throw new Exception(errorMessage);
                                    }
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            }
                        }
                    }
                    if (jsonObject.has("error")) {
                        JSONObject objectError = jsonObject.getJSONObject("error");
                        if (objectError.has("message")) {
                            String errorMessage = objectError.getString("message");
                            if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                // missing data is not treated as an error
                            } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getPaidKeywordsDeprecated(criteria, iterLimit);
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            } else {
                                throw new Exception(errorMessage);
                            }
                        }
                    }
                    if (jsonObject.has("Error")) {
                        JSONObject objectError = jsonObject.getJSONObject("Error");
                        if (objectError.has("Message")) {
                            String errorMessage = objectError.getString("Message");
                            if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                // missing data is not treated as an error
                            } else if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getPaidKeywordsDeprecated(criteria, iterLimit);
                                } else {
                                    throw new Exception(errorMessage);
                                }
                            } else {
                                throw new Exception(errorMessage);
                            }
                        }
                    }
                } catch(UnirestException ue) {
                    throw new Exception(ue.getMessage());
                }
            } else {
                jsonObject = new JSONObject();
                JSONArray objects = new JSONArray();
                // Reshuffles the shared paid pool on each token-less page; the domain row leads as
                // in the organic version.
                Collections.shuffle(SAMPLE_PAID_KEYWORDS);
                Double countVisit = 0.0;
                if (domainName.contains(".") && objects.length() < iterLimit) {
                    JSONObject object = new JSONObject();
                    object.put("SearchTerm", domainName.substring(0, domainName.indexOf(".")));
                    Double visit = randDouble(MIN_PERCENT, (MAX_PERCENT - countVisit.intValue())) / 100.0;
                    countVisit += visit;
                    object.put("Visits", visit);
                    object.put(
                        "Change", 
                        randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100.0
                    );
                    objects.put(
                            objects.length(),
                            object
                    );
                }
                for (String s : SAMPLE_PAID_KEYWORDS) {
                    JSONObject object = new JSONObject();
                    object.put("SearchTerm", s);
                    Double visit = randDouble(MIN_PERCENT, (MAX_PERCENT - countVisit.intValue())) / 100.0;
                    countVisit += visit;
                    object.put("Visits", visit);
                    object.put(
                        "Change", 
                        randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100.0
                    );
                    objects.put(
                            objects.length(),
                            object
                    );
                    if (objects.length() >= iterLimit) break;
                }
                jsonObject.put("Data", objects);
            }
            if (jsonObject.has("Data")) {
                JSONArray objects;
                try {
                    objects = jsonObject.getJSONArray("Data");
                    if (objects == null) objects = new JSONArray();
                } catch (Exception e) {
                    objects = new JSONArray();
                }
                Integer nKnownTerms = validSearchTerms.size();
                Integer nLoop = objects.length();
                for (int i = 0; i < nLoop; i++) {
                    JSONObject object = objects.getJSONObject(i);
                    if (!object.has("SearchTerm")) continue;
                    String keywords = object.getString("SearchTerm");
                    // A repeated term ends this page, and a page with no new term ends the loop
                    // below.
                    if (validSearchTerms.contains(keywords)) break;
                    validSearchTerms.add(keywords);
                    jsonArrayPaidKeywords.put(jsonArrayPaidKeywords.length(), object);
                }
                // A page that adds no new term ends paging, since a source that repeats itself
                // would otherwise be asked forever.
                if (validSearchTerms.size() == nKnownTerms) break;
            } else {
                break;
            }
        }
        JSONObject jsonObjectUpdated = new JSONObject();
        jsonObjectUpdated.put("paid_keywords", jsonArrayPaidKeywords);
        return jsonObjectUpdated.toString();
    }

	/**
	 * Makes a single request to the v1 organic-search endpoint. Rows come from its search array
	 * and are returned under organic_keywords with no meta, stopping at the first repeated term or
	 * after numberOfKeywords rows.
	 */
	public String getOrganicKeywords(SimilarWebCriteria generalCriteria, Integer numberOfKeywords) throws Exception {
		JSONObject jsonObject = null;
		JSONArray searchJSONArray;
		JSONArray organicSearchJSONArray;
		JSONObject organicObject;
		
		JSONArray similarWebKeywordArray = new JSONArray();
		List<String> keywordList = new ArrayList<String>();
				
	    String url = apiUrl + "/v1/website/";
	    String domainName = SimilarWebCriteria.normalizeDomainName(generalCriteria.getDomainName());
		// The start is the valid since plus the offset; the end is thirty days before until.
		url += domainName + "/traffic-sources/organic-search" +
				"?api_key=" + token +
				"&start_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(generalCriteria.getSince(), "daily")), 0 + generalCriteria.getOffsetSinceMonth()), "yyyy-MM-dd") +
				"&end_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(generalCriteria.getUntil(), "daily"), -30), "yyyy-MM-dd") +
				"&main_domain_only=" + generalCriteria.getMainDomainOnly() +
				"&country=th"
				;
		//the api key is masked in debug output
		if (debugMode)System.out.println(url.replace("?api_key=" + token, "?api_key=***"));
	    
	    HttpResponse<JsonNode> response = null;
	    
	    Boolean hasToken = (token == null || token.isEmpty()) ? false : true;
	    
		if (hasToken) {
			try {
		    	//get request
		    	response = Unirest.get(url).header("accept", "application/json").asJson();
		    	//convert request body into json object
		    	jsonObject = response.getBody().getObject();
		    	if (debugMode)System.out.println(jsonObject);
				//check for an error reported in meta
		    	if (jsonObject.has("meta")) {
		    		organicObject = jsonObject.getJSONObject("meta");
		    		if (organicObject.has("status")) {
		    			if (organicObject.getString("status").toLowerCase().equals("error")) {
		    				if (organicObject.has("error_message")) {
		    					String _errorMessage = organicObject.getString("error_message");
		    					if ((!_errorMessage.toLowerCase().contains("data not found")) &&
		    						(!_errorMessage.toLowerCase().contains("no data"))	
		    					) {
		    						if (_errorMessage.toLowerCase().contains("dates not in range")) {
		    							generalCriteria.setOffsetSinceMonth(generalCriteria.getOffsetSinceMonth() + 1);
		    							if (generalCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
		    								return getOrganicKeywords(generalCriteria, numberOfKeywords);
		    							}
		    						}
		    						throw new Exception(_errorMessage);
		    					}
		    				}
		    			}
		    		}
		    	}
		    	if (jsonObject.has("error")) {
		    		organicObject = jsonObject.getJSONObject("error");
		    		if (organicObject.has("message")) {
		    			String _errorMessage = organicObject.getString("message");
    					if ((!_errorMessage.toLowerCase().contains("data not found")) &&
    						(!_errorMessage.toLowerCase().contains("no data"))	
    					) {
    						
    						if (_errorMessage.toLowerCase().contains("dates not in range")) {
    							generalCriteria.setOffsetSinceMonth(generalCriteria.getOffsetSinceMonth() + 1);
    							if (generalCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
    								return getOrganicKeywords(generalCriteria, numberOfKeywords);
    							}
    						}
    						throw new Exception(_errorMessage);
    					}
		    		}
		    	}
		    	if (jsonObject.has("Error")) {
		    		organicObject = jsonObject.getJSONObject("Error");
		    		if (organicObject.has("Message")) {
		    			String _errorMessage = organicObject.getString("Message");
    					if ((!_errorMessage.toLowerCase().contains("data not found")) &&
    						(!_errorMessage.toLowerCase().contains("no data"))	
    					) {
    						if (_errorMessage.toLowerCase().contains("dates not in range")) {
    							generalCriteria.setOffsetSinceMonth(generalCriteria.getOffsetSinceMonth() + 1);
    							if (generalCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
    								return getOrganicKeywords(generalCriteria, numberOfKeywords);
    							}
    						}
    						throw new Exception(_errorMessage);
    					}
		    		}
		    	}
			}
			catch (UnirestException e) {
				throw new Exception(e.getMessage());
			}
		}
		else {
			jsonObject = new JSONObject();
			organicSearchJSONArray = new JSONArray();
			//build fake data;
			Collections.shuffle(SAMPLE_ORGANIC_KEYWORDS);
			Double shareTotal = Double.valueOf(0);
			Double randomDouble;
			//add domain name as term if possible
			if ((domainName.contains(".")) && 
				(organicSearchJSONArray.length() < numberOfKeywords)) {
				organicObject = new JSONObject();
				// The domain's text before its first dot becomes the first term when the count
				// allows one row.
				organicObject.put("search_term", domainName.substring(0, domainName.indexOf(".")));
				randomDouble = randDouble(MIN_PERCENT, MAX_PERCENT - shareTotal.intValue()) / 100;
				shareTotal += randomDouble;
				organicObject.put("share", randomDouble);
				organicObject.put("change", randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100);
				organicObject.put("volume", randDouble(MIN_KEYWORD_VOLUME, MAX_KEYWORD_VOLUME));
				// Each row carries share, change from -0.1 to 0.1, volume from 1000000 to
				// 100000000 and cpc from 0 to 3.
				organicObject.put("cpc", randDouble(MIN_KEYWORD_CPC, MAX_KEYWORD_CPC));
				organicSearchJSONArray.put(organicSearchJSONArray.length(), organicObject);
			}
			for(String term : SAMPLE_ORGANIC_KEYWORDS) {
				organicObject = new JSONObject();
				organicObject.put("search_term", term);
				randomDouble = randDouble(MIN_PERCENT, MAX_PERCENT - shareTotal.intValue()) / 100;
				shareTotal += randomDouble;
				organicObject.put("share", randomDouble);
				organicObject.put("change", randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100);
				organicObject.put("volume", randDouble(MIN_KEYWORD_VOLUME, MAX_KEYWORD_VOLUME));
				organicObject.put("cpc", randDouble(MIN_KEYWORD_CPC, MAX_KEYWORD_CPC));
				organicSearchJSONArray.put(organicSearchJSONArray.length(), organicObject);
				// Breaks at numberOfKeywords rows. With 0 requested one sample row is still built,
				// but the trim below keeps none.
				if (organicSearchJSONArray.length() >= numberOfKeywords)break;
			}
			jsonObject.put("search", organicSearchJSONArray);
		}
		
		if (jsonObject.has("search")) {
    		try {
    			searchJSONArray = jsonObject.getJSONArray("search");
    			if (searchJSONArray == null)searchJSONArray = new JSONArray();
    		}
    		catch(Exception e) {
    			searchJSONArray = new JSONArray();
    		}
			Integer length = searchJSONArray.length();
			for (int i=0; i<length; i++) {
	    		organicObject = searchJSONArray.getJSONObject(i);
	    		if (organicObject.has("search_term")) {
	    			String term = organicObject.getString("search_term");
	    			// The count is checked before adding, so at most numberOfKeywords rows are
	    			// kept; rows without search_term are skipped without counting.
	    			if ((keywordList.contains(term)) || (similarWebKeywordArray.length() >= numberOfKeywords)) break;
	    			else {
	    				keywordList.add(term);
		    			similarWebKeywordArray.put(similarWebKeywordArray.length(), organicObject);
	    			}
	    		}
			}
    	}
		
		// A new object replaces the response, so meta and every other key are dropped.
		jsonObject = new JSONObject();
		jsonObject.put("organic_keywords", similarWebKeywordArray);
		return jsonObject.toString();
	}
	
	/**
	 * Paid-search twin of getOrganicKeywords, returning paid_keywords; the sample path draws from
	 * SAMPLE_PAID_KEYWORDS.
	 */
	public String getPaidKeywords(SimilarWebCriteria generalCriteria, Integer numberOfKeywords) throws Exception {
		
		JSONObject jsonObject = null;
		JSONArray searchJSONArray;
		JSONArray paidSearchJSONArray;
		JSONObject paidObject;
		
		JSONArray similarWebKeywordArray = new JSONArray();
		List<String> keywordList = new ArrayList<String>();
				
	    String url = apiUrl + "/v1/website/";
	    String domainName = SimilarWebCriteria.normalizeDomainName(generalCriteria.getDomainName());
		url += domainName + "/traffic-sources/paid-search" +
				"?api_key=" + token +
				"&start_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(generalCriteria.getSince(), "daily")), 0 + generalCriteria.getOffsetSinceMonth()), "yyyy-MM-dd") +
				"&end_date=" + SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(generalCriteria.getUntil(), "daily"), -30), "yyyy-MM-dd") +
				"&main_domain_only=" + generalCriteria.getMainDomainOnly() +
				"&country=th"
				;
		//the api key is masked in debug output
		if (debugMode)System.out.println(url.replace("?api_key=" + token, "?api_key=***"));
	    
	    HttpResponse<JsonNode> response = null;
	    
	    Boolean hasToken = (token == null || token.isEmpty()) ? false : true;
	    
		if (hasToken) {
			try {
		    	//get request
		    	response = Unirest.get(url).header("accept", "application/json").asJson();
		    	//convert request body into json object
		    	jsonObject = response.getBody().getObject();
		    	if (debugMode)System.out.println(jsonObject);
				//check for an error reported in meta
		    	if (jsonObject.has("meta")) {
		    		paidObject = jsonObject.getJSONObject("meta");
		    		if (paidObject.has("status")) {
		    			if (paidObject.getString("status").toLowerCase().equals("error")) {
		    				if (paidObject.has("error_message")) {
		    					String _errorMessage = paidObject.getString("error_message");
		    					if ((!_errorMessage.toLowerCase().contains("data not found")) &&
		    						(!_errorMessage.toLowerCase().contains("no data"))	
		    					) {
		    						if (_errorMessage.toLowerCase().contains("dates not in range")) {
		    							generalCriteria.setOffsetSinceMonth(generalCriteria.getOffsetSinceMonth() + 1);
		    							if (generalCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
		    								return getPaidKeywords(generalCriteria, numberOfKeywords);
		    							}
		    						}
		    						throw new Exception(_errorMessage);
		    					}
		    				}
		    			}
		    		}
		    	}
		    	if (jsonObject.has("error")) {
		    		paidObject = jsonObject.getJSONObject("error");
		    		if (paidObject.has("message")) {
		    			String _errorMessage = paidObject.getString("message");
    					if ((!_errorMessage.toLowerCase().contains("data not found")) &&
    						(!_errorMessage.toLowerCase().contains("no data"))	
    					) {
    						
    						if (_errorMessage.toLowerCase().contains("dates not in range")) {
    							generalCriteria.setOffsetSinceMonth(generalCriteria.getOffsetSinceMonth() + 1);
    							if (generalCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
    								return getPaidKeywords(generalCriteria, numberOfKeywords);
    							}
    						}
    						throw new Exception(_errorMessage);
    					}
		    		}
		    	}
		    	if (jsonObject.has("Error")) {
		    		paidObject = jsonObject.getJSONObject("Error");
		    		if (paidObject.has("Message")) {
		    			String _errorMessage = paidObject.getString("Message");
    					if ((!_errorMessage.toLowerCase().contains("data not found")) &&
    						(!_errorMessage.toLowerCase().contains("no data"))	
    					) {
    						if (_errorMessage.toLowerCase().contains("dates not in range")) {
    							generalCriteria.setOffsetSinceMonth(generalCriteria.getOffsetSinceMonth() + 1);
    							if (generalCriteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
    								return getPaidKeywords(generalCriteria, numberOfKeywords);
    							}
    						}
    						throw new Exception(_errorMessage);
    					}
		    		}
		    	}
			}
			catch (UnirestException e) {
				throw new Exception(e.getMessage());
			}
		}
		else {
			jsonObject = new JSONObject();
			paidSearchJSONArray = new JSONArray();
			//build fake data;
			Collections.shuffle(SAMPLE_PAID_KEYWORDS);
			Double shareTotal = Double.valueOf(0);
			Double randomDouble;
			//add domain name as term if possible
			if ((domainName.contains(".")) && 
				(paidSearchJSONArray.length() < numberOfKeywords)) {
				paidObject = new JSONObject();
				paidObject.put("search_term", domainName.substring(0, domainName.indexOf(".")));
				randomDouble = randDouble(MIN_PERCENT, MAX_PERCENT - shareTotal.intValue()) / 100;
				shareTotal += randomDouble;
				paidObject.put("share", randomDouble);
				paidObject.put("change", randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100);
				paidObject.put("volume", randDouble(MIN_KEYWORD_VOLUME, MAX_KEYWORD_VOLUME));
				paidObject.put("cpc", randDouble(MIN_KEYWORD_CPC, MAX_KEYWORD_CPC));
				paidSearchJSONArray.put(paidSearchJSONArray.length(), paidObject);
			}
			for(String term : SAMPLE_PAID_KEYWORDS) {
				paidObject = new JSONObject();
				paidObject.put("search_term", term);
				randomDouble = randDouble(MIN_PERCENT, MAX_PERCENT - shareTotal.intValue()) / 100;
				shareTotal += randomDouble;
				paidObject.put("share", randomDouble);
				paidObject.put("change", randDouble(MIN_PERCENT_CHANGE, MAX_PERCENT_CHANGE) / 100);
				paidObject.put("volume", randDouble(MIN_KEYWORD_VOLUME, MAX_KEYWORD_VOLUME));
				paidObject.put("cpc", randDouble(MIN_KEYWORD_CPC, MAX_KEYWORD_CPC));
				paidSearchJSONArray.put(paidSearchJSONArray.length(), paidObject);
				if (paidSearchJSONArray.length() >= numberOfKeywords)break;
			}
			jsonObject.put("search", paidSearchJSONArray);
		}
		
		if (jsonObject.has("search")) {
    		try {
    			searchJSONArray = jsonObject.getJSONArray("search");
    			if (searchJSONArray == null)searchJSONArray = new JSONArray();
    		}
    		catch(Exception e) {
    			searchJSONArray = new JSONArray();
    		}
			Integer length = searchJSONArray.length();
			for (int i=0; i<length; i++) {
				paidObject = searchJSONArray.getJSONObject(i);
	    		if (paidObject.has("search_term")) {
	    			String term = paidObject.getString("search_term");
	    			// Stops at the first repeated term or once numberOfKeywords rows are kept.
	    			if ((keywordList.contains(term)) || (similarWebKeywordArray.length() >= numberOfKeywords)) break;
	    			else {
	    				keywordList.add(term);
		    			similarWebKeywordArray.put(similarWebKeywordArray.length(), paidObject);
	    			}
	    		}
			}
    	}
		
		// Only the collected rows are returned, under paid_keywords.
		jsonObject = new JSONObject();
		jsonObject.put("paid_keywords", similarWebKeywordArray);
		return jsonObject.toString();
	}

    /**
     * Returns social traffic sources with children removed, page names normalized and duplicates
     * merged, limited to limit entries taken from at most limit * 3 input rows.
     */
    public String getSocialReferrals(SimilarWebCriteria criteria, Integer limit) throws Exception {

        String url = apiUrl + "/v1/website/";
        String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        url += domainName;
        url += "/traffic-sources/social";
        url += "?api_key=" + token;
        // calendar_FROM_DATE ends up as the valid since plus the offset, and calendar_TO_DATE as
        // thirty days before until; the latter also fills the generated last_updated.
        Long calendar_FROM_DATE, calendar_TO_DATE;
        calendar_FROM_DATE = SimilarWebCriteria.getTimely(criteria.getSince(), "daily");
        calendar_TO_DATE = SimilarWebCriteria.getTimely(criteria.getUntil(), "daily");
        calendar_FROM_DATE = SimilarWebCriteria.getValidSince(calendar_FROM_DATE);
        calendar_FROM_DATE = SimilarWebCriteria.adjustMonth(calendar_FROM_DATE, 0 + criteria.getOffsetSinceMonth());
        url += "&start_date=" + SimilarWebCriteria.normalizeDate(calendar_FROM_DATE, "yyyy-MM-dd");
        calendar_TO_DATE = SimilarWebCriteria.adjustDay(calendar_TO_DATE, -30);
        url += "&end_date=" + SimilarWebCriteria.normalizeDate(calendar_TO_DATE, "yyyy-MM-dd");
        url += "&main_domain_only=" + criteria.getMainDomainOnly();
        url += "&country=th";

        if (debugMode) System.out.println(token != null && !token.isEmpty() ? url.replace(token, "****") : url);

        JSONObject dataJO = null;
        // isOnline picks the branch; the two ifs below both test it instead of using if and else.
        boolean isOnline = (token != null && !token.isEmpty());
        if (isOnline) {
            try {
                dataJO = Unirest.get(url).header("accept", "application/json").asJson().getBody().getObject();
                if (debugMode) {
                    System.out.println(dataJO);
                }
                if (dataJO.has("meta")) {
                    JSONObject metaJO = dataJO.getJSONObject("meta");
                    if (metaJO.has("status")) {
                        if (metaJO.getString("status").toLowerCase().equals("error")) {
                            if (metaJO.has("error_message")) {
                                String errorMessage = metaJO.getString("error_message");
                                // Empty branch: no-data messages pass, and the body is summarized
                                // as received.
                                if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                } else {
                                    if (errorMessage.toLowerCase().contains("dates not in range")) {
                                        criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                        if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                            return getSocialReferrals(criteria, limit);
                                        }
                                    }
                                    throw new Exception(errorMessage);
                                }
                            }
                        }
                    }
                }
                if (dataJO.has("error")) {
                    JSONObject errorJO = dataJO.getJSONObject("error");
                    if (errorJO.has("message")) {
                        String errorMessage = errorJO.getString("message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                        } else {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getSocialReferrals(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (dataJO.has("Error")) {
                    JSONObject error2JO = dataJO.getJSONObject("Error");
                    if (error2JO.has("Message")) {
                        String errorMessage = error2JO.getString("Message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                        } else {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getSocialReferrals(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        }
        // Without an API token, build random sample data in the API's response shape
        if (!isOnline) {
            dataJO = new JSONObject();
            JSONObject requestJO = new JSONObject();
            requestJO.put("domain", domainName);
            requestJO.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            requestJO.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            requestJO.put("country", "th");
            requestJO.put("main_domain_only", criteria.getMainDomainOnly());
            JSONObject metaJO = new JSONObject();
            metaJO.put("request", requestJO);
            metaJO.put("status", "Success");
            metaJO.put("last_updated", SimilarWebCriteria.normalizeDate(calendar_TO_DATE, "yyyy-MM-dd"));
            dataJO.put("meta", metaJO);
            JSONArray sampleSocialsJA = new JSONArray();
            // Shuffles the shared pool; every entry is written, and the merge step below applies
            // the limit.
            Collections.shuffle(SAMPLE_SOCIALS);
            Double accumulatePercents = 0.0d;
            for (String item : SAMPLE_SOCIALS) {
                JSONObject itemJO = new JSONObject();
                itemJO.put("page", item);
                // The bound shrinks by the whole part of the running fractional total, as in the
                // other sample lists.
                Double percent = SimilarWebDriver.randDouble(SimilarWebDriver.MIN_PERCENT, SimilarWebDriver.MAX_PERCENT - accumulatePercents.intValue()) / 100;
                accumulatePercents += percent;
                itemJO.put("share", percent);
                sampleSocialsJA.put(sampleSocialsJA.length(), itemJO);
            }
            dataJO.put("social", sampleSocialsJA);
        }
        JSONArray socialReferralsJA = null;
        if (dataJO.has("social")) {
            socialReferralsJA = new JSONArray();
            Map<String, Integer> positions = new HashMap<>();
            JSONArray socialReferrals = null;
            try {
                socialReferrals = dataJO.getJSONArray("social");
                if (socialReferrals == null) {
                    socialReferrals = new JSONArray();
                }
            } catch (Exception e) {
                socialReferrals = new JSONArray();
            }
            for (int i = 0, n = socialReferrals.length(); i < n; i++) {
                JSONObject socialJO = socialReferrals.getJSONObject(i);
                // children is removed from each row read before the loop ends, whether the row is
                // kept or not.
                socialJO.remove("children");
                if (socialJO.has("page")) {
                    String domain = SimilarWebCriteria.normalizeDomainName(socialJO.getString("page"));
                    socialJO.put("page", domain);
                    // Goes on only while fewer than limit merged rows exist and fewer than limit *
                    // 3 rows have been read. With limit 5, once five distinct domains are held,
                    // the next row ends the loop even if it would merge.
                    if (socialReferralsJA.length() < limit && i < limit * SimilarWebDriver.MERGE_DOMAIN_EXTEND_LIMIT) {
                        // Entries that normalize to the same domain are merged by summing their shares
                        Integer position = null;
                        if (!positions.containsKey(domain)) {
                            position = socialReferralsJA.length();
                            positions.put(domain, position);
                        } else {
                            // A repeat of a normalized domain adds its share to the earlier slot:
                            // 0.2 then 0.05 for the same domain leave one row with 0.25 that takes
                            // the later row's other fields.
                            position = positions.get(domain);
                            Double amount = 0d;
                            try {
                                amount = socialJO.getDouble("share");
                            } catch (Exception e) {
                            }
                            Double accumulateAmount = null;
                            try {
                                if (socialReferralsJA.length() > position) {
                                    JSONObject accumulateJO = socialReferralsJA.getJSONObject(position);
                                    accumulateAmount = accumulateJO.getDouble("share");
                                }
                            } catch (Exception e) {
                            }
                            if (accumulateAmount == null) {
                                accumulateAmount = 0d;
                            }
                            socialJO.put("share", accumulateAmount + amount);
                        }
                        // New domains go to the end; repeats overwrite their first slot.
                        socialReferralsJA.put(position, socialJO);
                    } else {
                        break;
                    }
                }
            }
            dataJO.put("social", socialReferralsJA);
        }
        return dataJO.toString();
    }

    /**
     * Returns the publishers list cut at limit entries or at the first domain containing a slash,
     * whichever comes first.
     */
    public String getTopPublishers(SimilarWebCriteria criteria, Integer limit) throws Exception {

        String url = apiUrl + "/v1/website/";
        String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        url += domainName;
        url += "/traffic-sources/publishers";
        url += "?api_key=" + token;
        Long calendar_FROM_DATE, calendar_TO_DATE;
        calendar_FROM_DATE = SimilarWebCriteria.getTimely(criteria.getSince(), "daily");
        calendar_TO_DATE = SimilarWebCriteria.getTimely(criteria.getUntil(), "daily");
        calendar_FROM_DATE = SimilarWebCriteria.getValidSince(calendar_FROM_DATE);
        calendar_FROM_DATE = SimilarWebCriteria.adjustMonth(calendar_FROM_DATE, 0 + criteria.getOffsetSinceMonth());
        url += "&start_date=" + SimilarWebCriteria.normalizeDate(calendar_FROM_DATE, "yyyy-MM-dd");
        calendar_TO_DATE = SimilarWebCriteria.adjustDay(calendar_TO_DATE, -30);
        url += "&end_date=" + SimilarWebCriteria.normalizeDate(calendar_TO_DATE, "yyyy-MM-dd");
        url += "&main_domain_only=" + criteria.getMainDomainOnly();
        url += "&country=th";

        if (debugMode) System.out.println(token != null && !token.isEmpty() ? url.replace(token, "****") : url);

        JSONObject dataJO = null;
        boolean isOnline = (token != null && !token.isEmpty());
        if (isOnline) {
            try {
                dataJO = Unirest.get(url).header("accept", "application/json").asJson().getBody().getObject();
                if (debugMode) {
                    System.out.println(dataJO);
                }
                if (dataJO.has("meta")) {
                    JSONObject metaJO = dataJO.getJSONObject("meta");
                    if (metaJO.has("status")) {
                        if (metaJO.getString("status").toLowerCase().equals("error")) {
                            if (metaJO.has("error_message")) {
                                String errorMessage = metaJO.getString("error_message");
                                if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                } else {
                                    if (errorMessage.toLowerCase().contains("dates not in range")) {
                                        criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                        if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                            return getTopPublishers(criteria, limit);
                                        }
                                    }
                                    throw new Exception(errorMessage);
                                }
                            }
                        }
                    }
                }
                if (dataJO.has("error")) {
                    JSONObject errorJO = dataJO.getJSONObject("error");
                    if (errorJO.has("message")) {
                        String errorMessage = errorJO.getString("message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                        } else {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopPublishers(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (dataJO.has("Error")) {
                    JSONObject error2JO = dataJO.getJSONObject("Error");
                    if (error2JO.has("Message")) {
                        String errorMessage = error2JO.getString("Message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                        } else {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopPublishers(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        }
        // Without an API token, build random sample data in the API's response shape
        if (!isOnline) {
            dataJO = new JSONObject();
            JSONObject requestJO = new JSONObject();
            requestJO.put("domain", domainName);
            requestJO.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            requestJO.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            requestJO.put("country", "th");
            requestJO.put("main_domain_only", criteria.getMainDomainOnly());
            JSONObject metaJO = new JSONObject();
            metaJO.put("request", requestJO);
            metaJO.put("status", "Success");
            metaJO.put("last_updated", SimilarWebCriteria.normalizeDate(calendar_TO_DATE, "yyyy-MM-dd"));
            dataJO.put("meta", metaJO);
            JSONArray samplePublishersJA = new JSONArray();
            Collections.shuffle(SAMPLE_PUBLISHERS);
            Double accumulatePercents = 0.0d;
            for (String item : SAMPLE_PUBLISHERS) {
                JSONObject itemJO = new JSONObject();
                itemJO.put("domain", item);
                Double percent = SimilarWebDriver.randDouble(SimilarWebDriver.MIN_PERCENT, SimilarWebDriver.MAX_PERCENT - accumulatePercents.intValue()) / 100;
                accumulatePercents += percent;
                itemJO.put("share", percent);
                samplePublishersJA.put(samplePublishersJA.length(), itemJO);
            }
            dataJO.put("publishers", samplePublishersJA);
        }
        JSONArray topPublishersJA = null;
        if (dataJO.has("publishers")) {
            topPublishersJA = new JSONArray();
            JSONArray topPublishers = null;
            try {
                topPublishers = dataJO.getJSONArray("publishers");
                if (topPublishers == null) {
                    topPublishers = new JSONArray();
                }
            } catch (Exception e) {
                topPublishers = new JSONArray();
            }
            for (int i = 0, n = topPublishers.length(); i < n; i++) {
                JSONObject topPublisherJO = topPublishers.getJSONObject(i);
                if (topPublisherJO.has("domain")) {
                    String domain = topPublisherJO.getString("domain");
                    // i counts raw rows, so rows without domain still use up the limit; a slash in
                    // a domain ends the list instead of skipping that row.
                    if (i >= limit || domain.contains("/")) {
                        break;
                    } else {
                        // Appended, so a skipped entry without a domain leaves no gap.
                        topPublishersJA.put(topPublishersJA.length(), topPublisherJO);
                    }
                }
            }
            dataJO.put("publishers", topPublishersJA);
        }
        return dataJO.toString();
    }

    /**
     * Returns the ad_networks list cut to rows before index limit; rows without ad_network are
     * skipped but still counted by index.
     */
    public String getTopAdNetworks(SimilarWebCriteria criteria, Integer limit) throws Exception {

        String url = apiUrl + "/v1/website/";
        String domainName = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        url += domainName;
        url += "/traffic-sources/ad-networks";
        url += "?api_key=" + token;
        Long calendar_FROM_DATE, calendar_TO_DATE;
        calendar_FROM_DATE = SimilarWebCriteria.getTimely(criteria.getSince(), "daily");
        calendar_TO_DATE = SimilarWebCriteria.getTimely(criteria.getUntil(), "daily");
        calendar_FROM_DATE = SimilarWebCriteria.getValidSince(calendar_FROM_DATE);
        calendar_FROM_DATE = SimilarWebCriteria.adjustMonth(calendar_FROM_DATE, 0 + criteria.getOffsetSinceMonth());
        url += "&start_date=" + SimilarWebCriteria.normalizeDate(calendar_FROM_DATE, "yyyy-MM-dd");
        calendar_TO_DATE = SimilarWebCriteria.adjustDay(calendar_TO_DATE, -30);
        url += "&end_date=" + SimilarWebCriteria.normalizeDate(calendar_TO_DATE, "yyyy-MM-dd");
        url += "&main_domain_only=" + criteria.getMainDomainOnly();
        url += "&country=th";

        if (debugMode) System.out.println(token != null && !token.isEmpty() ? url.replace(token, "****") : url);

        JSONObject dataJO = null;
        boolean isOnline = (token != null && !token.isEmpty());
        if (isOnline) {
            try {
                dataJO = Unirest.get(url).header("accept", "application/json").asJson().getBody().getObject();
                if (debugMode) {
                    System.out.println(dataJO);
                }
                if (dataJO.has("meta")) {
                    JSONObject metaJO = dataJO.getJSONObject("meta");
                    if (metaJO.has("status")) {
                        if (metaJO.getString("status").toLowerCase().equals("error")) {
                            if (metaJO.has("error_message")) {
                                String errorMessage = metaJO.getString("error_message");
                                if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                                } else {
                                    if (errorMessage.toLowerCase().contains("dates not in range")) {
                                        criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                        if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                            return getTopAdNetworks(criteria, limit);
                                        }
                                    }
                                    throw new Exception(errorMessage);
                                }
                            }
                        }
                    }
                }
                if (dataJO.has("error")) {
                    JSONObject errorJO = dataJO.getJSONObject("error");
                    if (errorJO.has("message")) {
                        String errorMessage = errorJO.getString("message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                        } else {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopAdNetworks(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if (dataJO.has("Error")) {
                    JSONObject error2JO = dataJO.getJSONObject("Error");
                    if (error2JO.has("Message")) {
                        String errorMessage = error2JO.getString("Message");
                        if (errorMessage.toLowerCase().contains("data not found") || errorMessage.toLowerCase().contains("no data")) {
                        } else {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getTopAdNetworks(criteria, limit);
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        }
        // Without an API token, build random sample data in the API's response shape
        if (!isOnline) {
            dataJO = new JSONObject();
            JSONObject requestJO = new JSONObject();
            requestJO.put("domain", domainName);
            requestJO.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            requestJO.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            requestJO.put("country", "th");
            requestJO.put("main_domain_only", criteria.getMainDomainOnly());
            JSONObject metaJO = new JSONObject();
            metaJO.put("request", requestJO);
            metaJO.put("status", "Success");
            metaJO.put("last_updated", SimilarWebCriteria.normalizeDate(calendar_TO_DATE, "yyyy-MM-dd"));
            dataJO.put("meta", metaJO);
            JSONArray sampleAdNetworksJA = new JSONArray();
            Collections.shuffle(SAMPLE_ADNETWORKS);
            Double accumulatePercents = 0.0d;
            for (String item : SAMPLE_ADNETWORKS) {
                JSONObject itemJO = new JSONObject();
                itemJO.put("ad_network", item);
                Double percent = SimilarWebDriver.randDouble(SimilarWebDriver.MIN_PERCENT, SimilarWebDriver.MAX_PERCENT - accumulatePercents.intValue()) / 100;
                accumulatePercents += percent;
                itemJO.put("share", percent);
                sampleAdNetworksJA.put(sampleAdNetworksJA.length(), itemJO);
            }
            dataJO.put("ad_networks", sampleAdNetworksJA);
        }
        JSONArray topAdsNetworkJA = null;
        if (dataJO.has("ad_networks")) {
            topAdsNetworkJA = new JSONArray();
            JSONArray topAdsNetworks = null;
            try {
                topAdsNetworks = dataJO.getJSONArray("ad_networks");
                if (topAdsNetworks == null) {
                    topAdsNetworks = new JSONArray();
                }
            } catch (Exception e) {
                topAdsNetworks = new JSONArray();
            }
            for (int i = 0, n = topAdsNetworks.length(); i < n; i++) {
                JSONObject topAdsNetworkJO = topAdsNetworks.getJSONObject(i);
                if (topAdsNetworkJO.has("ad_network")) {
                    topAdsNetworkJO.getString("ad_network");
                    if (i >= limit) {
                        break;
                    } else {
                        // As with publishers, appended with no gaps.
                        topAdsNetworkJA.put(topAdsNetworkJA.length(), topAdsNetworkJO);
                    }
                }
            }
            dataJO.put("ad_networks", topAdsNetworkJA);
        }
        return dataJO.toString();
    }

    /**
     * Subdomain shares for desktop traffic.
     */
    public String getSubDomainsDesktop(SimilarWebCriteria criteria, Integer maxRecords) throws Exception {
        return getSubDomains(criteria, maxRecords, "desktop");
    }
    /**
     * Subdomain shares for mobile traffic.
     */
    public String getSubDomainsMobile(SimilarWebCriteria criteria, Integer maxRecords) throws Exception {
        return getSubDomains(criteria, maxRecords, "mobile");
    }

    /**
     * Returns subdomain shares for desktop or mobile, cut to rows before index maxRecords. No
     * main_domain_only parameter is sent, and the start has no extra month before it.
     */
    private String getSubDomains(SimilarWebCriteria criteria, Integer maxRecords, String target) throws Exception {

        String url = this.apiUrl + "/v1/website/";
        String domain = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        url += domain;
        if(target.equals("desktop")) {
            url += "/website-content-subdomains/";
        }else if(target.equals("mobile")) {
            url += "/website-content-subdomains-mobile/";
        }
        url += "subdomains"; //get subdomains
        url += "?api_key=" + this.token;
        // The start is the valid since plus the offset.
        String start_date = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
        url += "&start_date=" + start_date;
        String end_date = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
        url += "&end_date=" + end_date;
        url += "&country=th";
        if(this.debugMode)System.out.println(url.replace("api_key=" + this.token, "api_key=***"));

        HttpResponse<JsonNode> jsonResponse = null;
        JSONObject jsonObj = null;
        Boolean isApiOk = this.token != null && ! this.token.isEmpty();
        if(isApiOk) {
            try {
                jsonResponse = Unirest.get(url).header("accept", "application/json").asJson();
                jsonObj = jsonResponse.getBody().getObject();
                if(this.debugMode)System.out.println(jsonObj);
                if(jsonObj.has("meta")){
                    JSONObject jsonMeta = jsonObj.getJSONObject("meta");
                    if(jsonMeta.has("status") && jsonMeta.getString("status").toLowerCase().equals("error") && jsonMeta.has("error_message")) {
                        String errorMessage = jsonMeta.getString("error_message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getSubDomains(criteria, maxRecords, target); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                // error message
                if(jsonObj.has("error")){
                    JSONObject jsonError = jsonObj.getJSONObject("error");
                    if(jsonError.has("message")) {
                        String errorMessage = jsonError.getString("message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if(errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getSubDomains(criteria, maxRecords, target); //try again
                                }
                            }
                            throw new Exception(jsonError.getString("message"));
                        }
                    }
                }
                if(jsonObj.has("Error")){
                    JSONObject jsonError = jsonObj.getJSONObject("Error");
                    if(jsonError.has("Message")) {
                        String errorMessage = jsonError.getString("Message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getSubDomains(criteria, maxRecords, target); //try again
                                }
                            }
                            throw new Exception(jsonError.getString("Message"));
                        }
                    }
                }
            }catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        } else {
            //sample data ------------------------------------
            jsonObj = new JSONObject();
            JSONObject jsonMeta = new JSONObject();

            JSONObject jsonMetaRequest = new JSONObject();
            jsonMetaRequest.put("domain", domain);
            jsonMetaRequest.put("start_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getSince(), "daily"), "yyyy-MM-dd"));
            jsonMetaRequest.put("end_date", SimilarWebCriteria.normalizeDate(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), "yyyy-MM-dd"));
            jsonMetaRequest.put("country", "th");

            jsonMeta.put("request", jsonMetaRequest);
            jsonMeta.put("status", "Success");
            jsonMeta.put("last_updated", end_date);

            jsonObj.put("meta", jsonMeta);

            JSONArray jsonSubdomains = new JSONArray();
            // Shuffles the five shared letters in place and writes each as letter.domain, so all
            // five appear in random order before trimming.
            Collections.shuffle(SAMPLE_SUBDOMAINS);
            Double percentAccum = 0.0;
            for(String subdomain : SAMPLE_SUBDOMAINS) {
                JSONObject jsonSubdomain = new JSONObject();
                jsonSubdomain.put("subdomain", subdomain + "." + domain);
                Double p = randDouble(MIN_PERCENT, MAX_PERCENT - percentAccum.intValue()) / 100;
                percentAccum += p;
                jsonSubdomain.put("share", p);
                jsonSubdomains.put(jsonSubdomains.length(), jsonSubdomain);
            }
            jsonObj.put("subdomains", jsonSubdomains);
            // sample data ------------------------------------
        }

        JSONArray subDomains;
        if(jsonObj.has("subdomains")) {
            JSONArray out = new JSONArray();
            try {
                subDomains = jsonObj.getJSONArray("subdomains");
                if(subDomains == null){
                    subDomains = new JSONArray();
                }
            }catch(Exception ex){
                subDomains = new JSONArray();
            }
            int subDomainsSize = subDomains.length();
            Integer i;
            for (i = 0; i < subDomainsSize; i++) {
                JSONObject unit = subDomains.getJSONObject(i);
                if(unit.has("subdomain")) {
                    String subdomain = unit.getString("subdomain");
                    // Rows without subdomain are skipped but still count toward maxRecords by
                    // index.
                    if(i >= maxRecords) {
                        break;
                    }
                    // Kept entries are appended, so skipped entries leave no gaps in out.
                    out.put(out.length(), unit);
                }
            }
            jsonObj.put("subdomains", out);
        }
        return jsonObj.toString();
    }

    /**
     * Returns also-visited domains, keeping only those that accept a TCP connection on port 80
     * within one second. It keeps at most maxRecords of them and checks at most maxRecords * 3
     * rows.
     */
    public String getAlsoVisitedWebsites(SimilarWebCriteria criteria, Integer maxRecords) throws Exception {

        String url = this.apiUrl + "/v1/website/";
        String domain = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        url += domain;
        url += "/audience-interests/also-visited?";
        url += "&api_key=" + this.token;
        String start_date = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
        url += "&start_date=" + start_date;
        String end_date = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
        url += "&end_date=" + end_date;
        url += "&main_domain_only=" + criteria.getMainDomainOnly();
        url += "&country=th";
        if(this.debugMode)System.out.println(url.replace("api_key=" + this.token, "api_key=***"));

        HttpResponse<JsonNode> jsonResponse = null;
        JSONObject jsonObj = null;
        Boolean isApiOk = this.token != null && ! this.token.isEmpty();
        if(isApiOk) {
            try {
                jsonResponse = Unirest.get(url).header("accept", "application/json").asJson();
                jsonObj = jsonResponse.getBody().getObject();
                if(this.debugMode)System.out.println(jsonObj);

                if(jsonObj.has("meta")){
                    JSONObject jsonMeta = jsonObj.getJSONObject("meta");
                    if(jsonMeta.has("status") && jsonMeta.getString("status").toLowerCase().equals("error") && jsonMeta.has("error_message")) {
                        String errorMessage = jsonMeta.getString("error_message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getAlsoVisitedWebsites(criteria, maxRecords); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                // error message
                if(jsonObj.has("error")){
                    JSONObject jsonError = jsonObj.getJSONObject("error");
                    if(jsonError.has("message")) {
                        String errorMessage = jsonError.getString("message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if(errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getAlsoVisitedWebsites(criteria, maxRecords); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
                if(jsonObj.has("Error")){
                    JSONObject jsonError = jsonObj.getJSONObject("Error");
                    if(jsonError.has("Message")) {
                        String errorMessage = jsonError.getString("Message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getAlsoVisitedWebsites(criteria, maxRecords); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }
                    }
                }
            }catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        } else {
            //sample data ------------------------------------
            jsonObj = new JSONObject();
            // The generated response holds only records, with no meta; every pool entry gets an
            // affinity from 0 to 1.
            JSONArray jsonExData = new JSONArray();
            Collections.shuffle(SAMPLE_A_URLS);
            for(String randomUrl : SAMPLE_A_URLS) {
                JSONObject jsonChild = new JSONObject();
                jsonChild.put("domain", randomUrl);
                jsonChild.put("affinity", randDouble(MIN_PERCENT, MAX_PERCENT) / 100);
                jsonExData.put(jsonExData.length(), jsonChild);
            }
            jsonObj.put("records", jsonExData);
            // sample data ------------------------------------
        }

        JSONArray records;
        if(jsonObj.has("records")) {
            JSONArray out = new JSONArray();
            try {
                records = jsonObj.getJSONArray("records");
                if(records == null){
                    records = new JSONArray();
                }
            }catch(Exception ex){
                records = new JSONArray();
            }
            Integer recordsSize = records.length();
            Integer i;
            for (i = 0; i < recordsSize; i++) {
                JSONObject unit = records.getJSONObject(i);
                if(unit.has("domain")) {
                    String websiteUrl = unit.getString("domain");
                    // Checked before pinging, so no further connection is tried once maxRecords
                    // rows are kept.
                    if(out.length() >= maxRecords){
                        break;
                    }
                    if(i < maxRecords * ALSO_VISITED_SITE_EXTEND_LIMIT) {
                        // Each ping can block up to PING_TIMEOUT milliseconds, so with maxRecords
                        // 5 and unreachable hosts this loop can wait about 15 seconds. Generated
                        // data goes through the same check.
                        if (pingHost(websiteUrl, PING_PORT, PING_TIMEOUT)) {
                            out.put(out.length(), unit);
                        }
                    }else{
                        break;
                    }
                }
            }
            jsonObj.put("records", out);
        }
        return jsonObj.toString();
    }

    /**
     * Returns similar sites filtered by the same reachability check as getAlsoVisitedWebsites. The
     * country comes from the criteria and is left out when empty; a no-data error about the
     * requested country clears it and retries with no country.
     */
    public String getSimilarSites(SimilarWebCriteria criteria, Integer maxRecords) throws Exception {

        String url = this.apiUrl + "/v1/website/";
        String domain = SimilarWebCriteria.normalizeDomainName(criteria.getDomainName());
        url += domain;
        url += "/similar-sites/similarsites?";
        url += "&api_key=" + this.token;
        String start_date = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustMonth(SimilarWebCriteria.getValidSince(SimilarWebCriteria.getTimely(criteria.getSince(), "daily")), criteria.getOffsetSinceMonth()), "yyyy-MM-dd");
        url += "&start_date=" + start_date;
        String end_date = SimilarWebCriteria.normalizeDate(SimilarWebCriteria.adjustDay(SimilarWebCriteria.getTimely(criteria.getUntil(), "daily"), -30), "yyyy-MM-dd");
        url += "&end_date=" + end_date;
        url += "&main_domain_only=" + criteria.getMainDomainOnly();
        // getCountry is read directly, so the criteria must carry a non-null country.
        if(!criteria.getCountry().isEmpty()) {
            url += "&country=" + criteria.getCountry();
        }
        if(this.debugMode)System.out.println(url.replace("api_key=" + this.token, "api_key=***"));

        HttpResponse<JsonNode> jsonResponse = null;
        JSONObject jsonObj = null;
        Boolean isApiOk = this.token != null && ! this.token.isEmpty();
        if(isApiOk) {
            try {
                jsonResponse = Unirest.get(url).header("accept", "application/json").asJson();
                jsonObj = jsonResponse.getBody().getObject();
                if(this.debugMode)System.out.println(jsonObj);
                if(jsonObj.has("meta")){
                    JSONObject jsonMeta = jsonObj.getJSONObject("meta");
                    if(jsonMeta.has("status") && jsonMeta.getString("status").toLowerCase().equals("error") && jsonMeta.has("error_message")) {
                        String errorMessage = jsonMeta.getString("error_message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getSimilarSites(criteria, maxRecords); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }else if(errorMessage.toLowerCase().contains("no data") && errorMessage.toLowerCase().contains("requested country") && !criteria.getCountry().isEmpty()) {
                            criteria.setCountry("");
                            return this.getSimilarSites(criteria, maxRecords); //try again
                        }
                    }
                }
                // error message
                if(jsonObj.has("error")){
                    JSONObject jsonError = jsonObj.getJSONObject("error");
                    if(jsonError.has("message")) {
                        String errorMessage = jsonError.getString("message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if(errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if(criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getSimilarSites(criteria, maxRecords); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }else if(errorMessage.toLowerCase().contains("no data") && errorMessage.toLowerCase().contains("requested country") && !criteria.getCountry().isEmpty()) {
                            criteria.setCountry("");
                            return this.getSimilarSites(criteria, maxRecords); //try again
                        }
                    }
                }
                if(jsonObj.has("Error")){
                    JSONObject jsonError = jsonObj.getJSONObject("Error");
                    if(jsonError.has("Message")) {
                        String errorMessage = jsonError.getString("Message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            //check date
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return this.getSimilarSites(criteria, maxRecords); //try again
                                }
                            }
                            throw new Exception(errorMessage);
                        }else if(errorMessage.toLowerCase().contains("no data") && errorMessage.toLowerCase().contains("requested country") && !criteria.getCountry().isEmpty()) {
                            criteria.setCountry("");
                            return this.getSimilarSites(criteria, maxRecords); //try again
                        }
                    }
                }
            }catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        } else {
            //sample data ------------------------------------
            jsonObj = new JSONObject();
            JSONArray jsonExData = new JSONArray();
            Collections.shuffle(SAMPLE_B_URLS);
            // Generated rows have url and a score from 0 to 1, with no meta.
            for(String randomUrl : SAMPLE_B_URLS){
                JSONObject jsonChild = new JSONObject();
                jsonChild.put("url", randomUrl);
                jsonChild.put("score", randDouble(MIN_PERCENT, MAX_PERCENT) / 100);
                jsonExData.put(jsonExData.length(), jsonChild);
            }
            jsonObj.put("similar_sites", jsonExData);
            //sample data ------------------------------------
        }
        JSONArray similarSites;
        if(jsonObj.has("similar_sites")) {
            JSONArray out = new JSONArray();
            try {
                similarSites = jsonObj.getJSONArray("similar_sites");
                if(similarSites == null){
                    similarSites = new JSONArray();
                }
            }catch(Exception ex){
                similarSites = new JSONArray();
            }
            int similarSitesSize = similarSites.length();
            Integer i;
            for (i = 0; i < similarSitesSize; i++) {
                JSONObject unit = similarSites.getJSONObject(i);
                if(unit.has("url")) {
                    String websiteUrl = unit.getString("url");
                    if(out.length() >= maxRecords){
                        break;
                    }
                    // Caps the scan at maxRecords * 3 rows, so unreachable hosts cannot extend the
                    // wait further.
                    if(i < maxRecords * SIMILAR_SITE_EXTEND_LIMIT) {
                        if (pingHost(websiteUrl, PING_PORT, PING_TIMEOUT)) {
                            out.put(out.length(), unit);
                        }
                    }else{
                        break;
                    }
                }
            }
            jsonObj.put("similar_sites", out);
        }

        return jsonObj.toString();
    }

    /**
     * For each store in APPSTORES, lists related app ids and fetches each app's details, keeping
     * those with a title until limit are kept. With a token, each listed app costs one more
     * request.
     */
    public String getSiteRelatedApps(SimilarWebCriteria criteria, Integer limit) throws Exception {
        JSONObject appsjson = new JSONObject();
        for(String appstore : APPSTORES) {
            String url = apiUrl + "/v1/website/";
            url += SimilarWebCriteria.normalizeDomainName(criteria.getDomainName()) + "/related-apps/related-apps";
            url += "?api_key=" + this.token;
            url += "&format=JSON";
            url += "&Store=" + appstore;

            if (this.debugMode) {
                System.out.println(url.replace("api_key=" + this.token, "api_key=****"));
            }

            JSONObject json = null;
            // Without an API token, the mocked app catalogue is served instead
            Boolean mockApp = this.token == null || this.token.isEmpty();
            if (mockApp) {
                json = new JSONObject();
                JSONArray apps = new JSONArray();
                // Copies the keys before shuffling, so the map itself is not reordered; each store
                // lists every mocked id in a fresh random order.
                List<String> appIDs = new ArrayList<>(SimilarWebDriver.APPS.keySet());
                Collections.shuffle(appIDs);
                for(String appID : appIDs) {
                    JSONObject app = new JSONObject();
                    app.put("app_id", appID);
                    apps.put(apps.length(), app);
                }
                json.put("related_apps", apps);
            } else {
                try {
                    HttpResponse<JsonNode> jsonResponse = Unirest.get(url)
                            .header("accept", "application/json")
                            .asJson();
                    json = jsonResponse.getBody().getObject();

                    if (this.debugMode) {
                        System.out.println(json);
                    }

                    if (json.has("meta")) {
                        JSONObject meta = json.getJSONObject("meta");
                        if (meta.has("status") && meta.getString("status").toLowerCase().equals("error") && meta.has("error_message")) {
                            String errorMessage = meta.getString("error_message");
                            if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                                if (errorMessage.toLowerCase().contains("dates not in range")) {
                                    criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);

                                    // Retry with a larger month offset while below the limit
                                    if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                        // A retry restarts the whole method, so stores already
                                        // done are fetched again.
                                        return getSiteRelatedApps(criteria, limit);
                                    }
                                }

                                throw new Exception(errorMessage);
                            }
                        }
                    }

                    if (json.has("error")) {
                        JSONObject error = json.getJSONObject("error");
                        if (error.has("message")) {
                            String errorMessage = error.getString("message");
                            if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                                if (errorMessage.toLowerCase().contains("dates not in range")) {
                                    criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);

                                    // Retry with a larger month offset while below the limit
                                    if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                        return getSiteRelatedApps(criteria, limit);
                                    }
                                }

                                throw new Exception(errorMessage);
                            }
                        }
                    }

                    if (json.has("Error")) {
                        JSONObject error = json.getJSONObject("Error");
                        if (error.has("Message")) {
                            String errorMessage = error.getString("Message");
                            if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                                if (errorMessage.toLowerCase().contains("dates not in range")) {
                                    criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);

                                    // Retry with a larger month offset while below the limit
                                    if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                        return getSiteRelatedApps(criteria, limit);
                                    }
                                }

                                throw new Exception(errorMessage);
                            }
                        }
                    }
                } catch (UnirestException e) {
                    throw new Exception(e.getMessage());
                }
            }

            JSONArray appsjsonarray = new JSONArray();
            if (json.has("related_apps")) {
                JSONArray apps = null;
                try {
                    apps = json.getJSONArray("related_apps");
                    if (apps == null) {
                        apps = new JSONArray();
                    }
                } catch (Exception ex) {
                    apps = new JSONArray();
                }

                Integer len = apps.length();
                for (int index = 0; index < len; index++) {
                    JSONObject relatedapp = apps.getJSONObject(index);

                    if (relatedapp.has("app_id")) {
                        String appID = relatedapp.getString("app_id");
                        // In token-less mode the returned object is the APPS entry itself, so the
                        // app_id put below is also stored in the shared catalogue entry.
                        JSONObject app = getAppDetailsJSON(criteria, appstore, appID);
                        app.put("app_id", appID);

                        // An unknown id yields an empty object, which has no title and is dropped.
                        if (app.has("title")) {
                            appsjsonarray.put(appsjsonarray.length(), app);
                        }
                    }

                    // The loop stops right after the limit-th kept app; the count is compared
                    // after each row, kept or not.
                    if (appsjsonarray.length() == limit) {
                        break;
                    }
                }
            }

            // Each store gets its own key, even when no app is kept.
            appsjson.put(appstore.toLowerCase() + "_related_apps", appsjsonarray);
        }
        return appsjson.toString();
    }

    /**
     * String form of getAppDetailsJSON for one store and app id.
     */
    public String getAppDetails(SimilarWebCriteria criteria, String appstore, String app) throws Exception {
        return getAppDetailsJSON(criteria, appstore, app).toString();
    }

    /**
     * Fetches one app's details or, in token-less mode, looks the id up in APPS and returns an
     * empty object when it is missing. Date-range retries raise the shared offset even though this
     * URL carries no dates.
     */
    private JSONObject getAppDetailsJSON(SimilarWebCriteria criteria, String appstore, String app) throws Exception {
        String url = apiUrl + "/v1/app/";
        url += appstore + "/" + app + "/Details/details";
        url += "?api_key=" + this.token;
        url += "&format=JSON";

        if (this.debugMode) {
            System.out.println(url.replace("api_key=" + this.token, "api_key=****"));
        }

        JSONObject json = null;

        // Without an API token, the mocked app catalogue is served instead
        Boolean mockApp = this.token == null || this.token.isEmpty();
        if (mockApp) {
            // Returns the stored object, not a copy, so edits by the caller change APPS.
            if (SimilarWebDriver.APPS.containsKey(app)) {
                json = SimilarWebDriver.APPS.get(app);
            } else {
                json = new JSONObject();
            }
        } else {
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.get(url)
                        .header("accept", "application/json")
                        .asJson();
                json = jsonResponse.getBody().getObject();

                if (this.debugMode) {
                    System.out.println(json);
                }

                if (json.has("meta")) {
                    JSONObject meta = json.getJSONObject("meta");
                    if (meta.has("status") && meta.getString("status").toLowerCase().equals("error") && meta.has("error_message")) {
                        String errorMessage = meta.getString("error_message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);

                                // Retry with a larger month offset while below the limit
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getAppDetailsJSON(criteria, appstore, app);
                                }
                            }

                            throw new Exception(errorMessage);
                        }
                    }
                }

                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    if (error.has("message")) {
                        String errorMessage = error.getString("message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);

                                // Retry with a larger month offset while below the limit
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getAppDetailsJSON(criteria, appstore, app);
                                }
                            }

                            throw new Exception(errorMessage);
                        }
                    }
                }

                if (json.has("Error")) {
                    JSONObject error = json.getJSONObject("Error");
                    if (error.has("Message")) {
                        String errorMessage = error.getString("Message");
                        if (!errorMessage.toLowerCase().contains("data not found") && !errorMessage.toLowerCase().contains("no data")) {
                            if (errorMessage.toLowerCase().contains("dates not in range")) {
                                criteria.setOffsetSinceMonth(criteria.getOffsetSinceMonth() + 1);

                                // Retry with a larger month offset while below the limit
                                if (criteria.getOffsetSinceMonth() < SimilarWebCriteria.N_LIMIT_MONTH) {
                                    return getAppDetailsJSON(criteria, appstore, app);
                                }
                            }

                            throw new Exception(errorMessage);
                        }
                    }
                }
            } catch (UnirestException e) {
                throw new Exception(e.getMessage());
            }
        }

        return json;
    }

    /**
     * Replaces APPS with a new map of nine mock apps keyed by package-style id. Each entry gets
     * fixed title, cover, author and price fields and a random category and rating, so every
     * constructor call rerolls those values for all instances.
     */
    private void generateMockedApps() {
        SimilarWebDriver.APPS = new HashMap<>();

        JSONObject youtube = new JSONObject();
        youtube.put("title", "YouTube");
        youtube.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        youtube.put("author", "Google");
        youtube.put("price", "Free");
        // main_category_id is the lowercased category; an empty CATEGORIES list would make both
        // empty strings.
        String category = randValueInList(SimilarWebDriver.CATEGORIES);
        youtube.put("main_category", category);
        youtube.put("main_category_id", category.toLowerCase());
        // Ratings are doubles from 3 up to 5.
        youtube.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.youtube", youtube);

        JSONObject maps = new JSONObject();
        maps.put("title", "Maps");
        maps.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        maps.put("author", "Google");
        maps.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        maps.put("main_category", category);
        maps.put("main_category_id", category.toLowerCase());
        maps.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.apps.maps", maps);

        JSONObject playservice = new JSONObject();
        playservice.put("title", "Google Play services");
        playservice.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        playservice.put("author", "Google");
        playservice.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        playservice.put("main_category", category);
        playservice.put("main_category_id", category.toLowerCase());
        playservice.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.gms", playservice);

        JSONObject chrome = new JSONObject();
        chrome.put("title", "Chrome Browser - Google");
        chrome.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        chrome.put("author", "Google");
        chrome.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        chrome.put("main_category", category);
        chrome.put("main_category_id", category.toLowerCase());
        chrome.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.android.chrome", chrome);

        JSONObject translate = new JSONObject();
        translate.put("title", "Google Translate");
        translate.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        translate.put("author", "Google");
        translate.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        translate.put("main_category", category);
        translate.put("main_category_id", category.toLowerCase());
        translate.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.apps.translate", translate);

        JSONObject gmail = new JSONObject();
        gmail.put("title", "Gmail");
        gmail.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        gmail.put("author", "Google");
        gmail.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        gmail.put("main_category", category);
        gmail.put("main_category_id", category.toLowerCase());
        gmail.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.gm", gmail);

        JSONObject search = new JSONObject();
        search.put("title", "Google Search");
        search.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        search.put("author", "Google");
        search.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        search.put("main_category", category);
        search.put("main_category_id", category.toLowerCase());
        search.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.googlequicksearchbox", search);

        JSONObject street = new JSONObject();
        street.put("title", "Street View on Google Maps");
        street.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        street.put("author", "Google");
        street.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        street.put("main_category", category);
        street.put("main_category_id", category.toLowerCase());
        street.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.street", street);

        JSONObject talk = new JSONObject();
        talk.put("title", "Hangouts");
        talk.put("cover", "http://lh3.googleusercontent.com/yzhSae3SIKlwv9lBzpCWaexNKgpLHXvwnxyEE7_oW3SdMv604v-YtUcQnGCyAUpX1lcm=w300");
        talk.put("author", "Google");
        talk.put("price", "Free");
        category = randValueInList(SimilarWebDriver.CATEGORIES);
        talk.put("main_category", category);
        talk.put("main_category_id", category.toLowerCase());
        talk.put("rating", randDouble(SimilarWebDriver.MIN_RATING, SimilarWebDriver.MAX_RATING));
        SimilarWebDriver.APPS.put("com.google.android.talk", talk);
    }

    /**
     * Opens and closes a TCP connection to host and port within timeout milliseconds. Any
     * IOException, including a name that cannot be resolved, yields false, and try-with-resources
     * closes the socket on both paths.
     */
    public static boolean pingHost(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            return false; // Either timeout or unreachable or failed DNS lookup.
        }
    }
}
