// Stand-in for the ad service's request (stubs/): the ad service is not rebuilt, so it carries nothing.
package com.google.ads;

public class AdRequest {
}
