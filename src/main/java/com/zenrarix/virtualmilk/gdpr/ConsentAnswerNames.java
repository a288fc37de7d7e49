package com.zenrarix.virtualmilk.gdpr;

/**
 * Consent possible values with its names
 */
public class ConsentAnswerNames {
    public final static int EXPLICITY_YES = 0;
    public final static int EXPLICITY_NO = 1;
    public final static int NONE_EU_USER = 2; //is not eu user via device info or mopub
    /**
     * Returned by loadConsentAnswer when nothing is stored. Any other unlisted value is named
     * "null".
     */
    public final static int UNKNOWN = -1;

    public static String getConsentName(int val){
        switch(val){
            case EXPLICITY_YES: return "EXPLICITY_YES";
            case EXPLICITY_NO: return "EXPLICITY_NO";
            case NONE_EU_USER: return "NONE_EU_USER";
            case UNKNOWN: return "UNKNOWN";
        }
        return "null";
    }
}
