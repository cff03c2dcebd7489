/*
 * Empty class with no members, so it carries no behavior.
 */
package com.solrator.identityGuard.mobile.sdk;

class Placeholder
{
}
