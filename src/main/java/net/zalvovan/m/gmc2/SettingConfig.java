package net.zalvovan.m.gmc2;

/**
 * The server settings the deprecated Push.initailize took; nothing reads them any more.
 */
public class SettingConfig {
}
