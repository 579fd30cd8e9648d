/*
 * The shared view props plus a container's orientation, gravity and child clipping.
 */
package com.tapsdk.tapad.internal.runtime.view;

public class ContainerViewProps extends BaseViewProps {
    public String orientation;
    public String gravity;
    public Boolean clipChildren;
}
