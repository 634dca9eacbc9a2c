/*
 * A lazily created single instance that builds endpoint URLs by appending fixed paths to a
 * changeable base URL.
 */
package app.network;

public class ApiUrls {
    public String baseUrl = "https://api.milatro.com";
    public static ApiUrls instance;

    public static ApiUrls getInstance() {
        if (instance == null) {
            instance = new ApiUrls();
        }
        return instance;
    }

    public String getFileUploadUrl() {
        return baseUrl + "/v1/file/upload" + "?uploadType=multipart";
    }

    /**
     * This URL and the two below end in "key=", so the caller appends the key value.
     */
    public String getSettingAndQueuesUrl() {
        return baseUrl + "/v1/chatcustomer/getsettingandqueues?key=";
    }

    public String getChatCustomerUrl() {
        return baseUrl + "/v1/chatcustomer?key=";
    }

    public String getGenerateTicketUrl() {
        return baseUrl + "/v1/chatcustomer/generateticket?key=";
    }
}
