/*
 * Abstract Router base that CachingDispatcher extends; it adds no members of its own.
 */
package com.bytedance.sdk.component.bog.bvo.router;

public abstract class BaseDispatcher implements Router {
}
