// Stand-in for the Tapjoy SDK's featured app answer (see TapjoyConnect); nothing reads its members.
package com.tapjoy;

public class TapjoyFeaturedAppObject {
}
