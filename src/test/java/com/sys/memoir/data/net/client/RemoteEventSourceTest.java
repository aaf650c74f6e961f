package com.sys.memoir.data.net.client;

import com.sys.memoir.data.bean.EventInfo;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.QNToken;
import com.sys.memoir.data.net.EventSource;
import com.sys.memoir.data.net.EventSourceProxy;
import com.sys.memoir.http.GetQnTokenPara;
import com.sys.memoir.http.NetTestBase;
import com.sys.memoir.http.RxHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RemoteEventSourceTest extends NetTestBase {

    private final EventSource source = EventSourceProxy.getInstance(RemoteEventSource.getInstance());

    @Test
    public void eventInfoListsTheUploadedPhoto() throws Exception {
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        String photoId = upload(file, 2, "png");
        String eventId = addEvent(addPerson("赵", "敏", "1960-08-01"), "毕业", "1982-07-01", photoId);

        AtomicReference<EventInfo> info = new AtomicReference<>();
        source.getEventInfo2(eventId, info::set);
        EventInfo.DataBean data = await(info).data;

        assertEquals("毕业", data.eventTitle);
        assertEquals(1, data.list.size());
        EventInfo.DataBean.ListBean photo = data.list.get(0);
        assertEquals(photoId, photo.id);
        assertEquals(2, photo.fileType);
        assertEquals(4, photo.width);
        assertEquals(3, photo.height);
        assertFalse(photo.urlToken.isEmpty());
    }

    @Test
    public void deletedEventIsGone() throws Exception {
        String eventId = addEvent(addPerson("孙", "丽", "1949-10-01"), "搬家", "1985-04-01");
        AtomicReference<HttpResult> result = new AtomicReference<>();
        source.deleteEvent2(token, eventId, result::set);
        assertTrue(await(result).success);

        AtomicReference<EventInfo> info = new AtomicReference<>();
        source.getEventInfo2(eventId, info::set);
        assertFalse(await(info).success);
    }

    /** As ChooseTimeActivity uploads: a Qiniu token from the server, then the Qiniu SDK. */
    private String upload(File file, int fileType, String suffix) {
        QNToken qn = RxHelper.getDefault().getQNToken("Bearer " + token, new GetQnTokenPara(fileType, suffix))
                .blockingFirst();
        AtomicReference<String> id = new AtomicReference<>();
        RxHelper.uploadManager().put(file, qn.data.uploadKey, qn.data.uploadToken, (key, info, response) -> {
            try {
                id.set(response.getJSONObject("data").getString("id"));
            } catch (JSONException | RuntimeException e) {
                failure.set(new AssertionError(info.toString(), e));
            }
        }, null);
        return await(id);
    }
}
