/*
 * Builds HEAD requests from GetBuilder's url, tag, params and headers, with no body.
 */
package com.briroza.braun.okhttp.builder;

import com.briroza.braun.okhttp.request.OtherRequest;
import com.briroza.braun.okhttp.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall  build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers).build();
    }
}
