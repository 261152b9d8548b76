/* Stand-in for the Facebook SDK class GraphResponse: the response to a Graph API request. The app reads
   nothing from it; the answer is the JSONObject handed beside it. */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
