package com.zalrebex.vauxtalk.screens.single;

import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;

/**
 * A screen the navigator opens in BaseFragmentActivitySingle, like ContactInfoScreen: only one
 * such host lives at a time, so opening another one finishes the previous host first.
 */
public abstract class SingleScreen extends ZangiBaseFragment {
}
