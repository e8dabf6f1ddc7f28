package com.velvitia.face.paste.network;

import com.velvitia.face.paste.util.AppGlobals;

public class ApiUrls {
    /** Set with the system property facepaste.base_url to point runs at another server. */
    public static String baseUrl = System.getProperty("facepaste.base_url", "https://service.example");

    public enum Endpoint{
        GET_HEADER;
    }

    private ApiUrls(){};

    /**
     * A null endpoint throws in the switch.
     */
    public static String getUrl(Endpoint endPoint){

        switch(endPoint){
            case GET_HEADER:
                // store type: 3 = Naver, 2 = T store, anything else uses the default header
                if (AppGlobals.storeType == 0) {
                    return baseUrl + "/facepaste/header_v2s.php";
                } else if (AppGlobals.storeType == 3) {
                    return baseUrl + "/facepaste/header_naver.php";
                } else if (AppGlobals.storeType == 2) {
                    return baseUrl + "/facepaste/header_tstore.php";
                } else {
                    return baseUrl + "/facepaste/header_v2s.php";
                }
        }

        // Reached only for an endpoint with no case above.
        return null;
    }
}
