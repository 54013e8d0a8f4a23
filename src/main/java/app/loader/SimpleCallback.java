/*
 * Leaves onSuccess empty, so subclasses need only implement the two error methods.
 */
package app.loader;

import com.bykv.vk.openvk.bvo.bvo.bvo.gta.c_2;

public abstract class SimpleCallback implements PageLoader.Callback {

    @Override
    public void onSuccess(c_2 request, int type) {

    }
}
