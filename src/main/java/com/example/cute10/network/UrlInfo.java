package com.example.cute10.network;

public class UrlInfo {
    /**
     * Each URL ends in '/', which Retrofit requires of a base URL. The system property
     * api.base.url points all three at another server.
     */
    String BaseUrl=System.getProperty("api.base.url", "https://www.api-host.example/api/");
    String AuthUrl=BaseUrl+"auth/";
    String ContactsUrl=BaseUrl+"contacts/";
    public String GetBaseUrl(){
        return BaseUrl;
    }
    public String GetAuthUrl(){
        return AuthUrl;
    }
    public String GetContactsUrl() {
        return ContactsUrl;
    }
}
