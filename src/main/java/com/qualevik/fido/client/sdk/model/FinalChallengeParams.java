/*
 * Final challenge parameters: app, server challenge, caller's facet and channel binding.
 */
package com.qualevik.fido.client.sdk.model;

public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;
}
