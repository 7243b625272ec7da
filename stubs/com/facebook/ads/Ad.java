// Stand-in for Audience Network's ad, as its listeners get it.
package com.facebook.ads;

public interface Ad {
}
