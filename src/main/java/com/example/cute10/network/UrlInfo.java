package com.example.cute10.network;

public class UrlInfo {
    /**
     * Each URL ends in '/', which Retrofit requires of a base URL.
     */
    String BaseUrl="https://www.api-host.example/api/";
    String AuthUrl="https://www.api-host.example/api/auth/";
    String ContactsUrl="https://www.api-host.example/api/contacts/";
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
