/*
 * Holds the server endpoint URLs, each built once from a base URL and a fixed path.
 */
package com.syderia.marathon.api;

public class RequestURL {
    private String baseurl;
    private String historyurl;
    private String itemurl;
    private String perkmurl;
    private String useranalysisurl;
    public static RequestURL requestURL;
    private String simactivationurl;
    private String phonenumber;

    public static synchronized RequestURL getIntance(){
        if(requestURL == null)
            requestURL = new RequestURL();
        return requestURL;
    }

    public RequestURL(){
        // The base comes from the marathon.api.baseurl system property when set. Because the paths
        // are appended here, a later change to the property does not reach a singleton already
        // built. For example, a base of B gives B/sport/history for history.
        baseurl = System.getProperty("marathon.api.baseurl", "http://203.0.113.10/api");
        historyurl = baseurl+"/sport/history";
        itemurl = baseurl+"/sport/get-item";
        perkmurl = baseurl+"/sport/get-km";
        useranalysisurl = baseurl+"/analysis/get-by-user";
        simactivationurl = baseurl+"/account/activity";
        phonenumber = baseurl+"/account/get-phone";
    }

    public String getHistoryurl(){
        return historyurl;
    }

    public String getPerkmurl(){
        return perkmurl;
    }

    public String getItemurl(){
        return itemurl;
    }

    public String getUseranalysisurl(){
        return useranalysisurl;
    }

    public String getSimactivationurl(){
        return simactivationurl;
    }

    public String getPhoneNumber(){
        return phonenumber;
    }

}
