// Stand-in for the market licensing library's policy that trusts only a fresh server answer.
package com.android.vending.licensing;

public class StrictPolicy {
}
