// Stand-in for ironSource's load error.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
