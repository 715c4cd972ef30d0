/*
 * Concrete application subclass that adds nothing to the inherited TbxApplication behavior.
 */
package com.syvozo.android;

public class TbxOneApplication extends TbxApplication  {

}
