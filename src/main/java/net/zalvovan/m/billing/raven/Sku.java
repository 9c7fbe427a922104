package net.zalvovan.m.billing.raven;

/**
 * A product of the store's catalog.
 */
public interface Sku {
}
