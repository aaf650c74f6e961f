package com.sys.memoir.data.net.client;

import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.data.net.MemoirSource;
import com.sys.memoir.data.net.MemoirSourceProxy;
import com.sys.memoir.http.NetTestBase;
import com.sys.memoir.http.RxHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class RemoteMemoirSourceTest extends NetTestBase {

    private final MemoirSource source = MemoirSourceProxy.getInstance(RemoteMemoirSource.getInstance());

    @Test
    public void addedMemoirIsListed() throws Exception {
        AtomicReference<MemoirsList> added = new AtomicReference<>();
        JSONObject body = new JSONObject().put("surname", "王").put("name", "芳").put("haveMemoir", 1);
        RxHelper.getDefault().addPersonInfo("Bearer " + token, json(body))
                .compose(RxHelper.<MemoirsList>handResult()).subscribe(added::set, failure::set);
        String personId = await(added).personId;

        List<MemoirsList> memoirs = list();
        assertEquals(1, memoirs.size());
        assertEquals(personId, memoirs.get(0).personId);
        assertEquals("王", memoirs.get(0).surname);
        assertEquals("芳", memoirs.get(0).name);
    }

    @Test
    public void deletedMemoirLeavesTheList() throws Exception {
        String kept = addPerson("张", "伟", "1950-03-07");
        String personId = addPerson("刘", "洋", "1948-11-02");
        AtomicReference<DeleteMemoir> deleted = new AtomicReference<>();
        source.deleteMemoir3(token, personId, new MemoirSource.MemoirDeleteCallback() {
            @Override
            public void onMemoirDeleted(DeleteMemoir memoir) {
                deleted.set(memoir);
            }

            @Override
            public void onError(Throwable error) {
                failure.set(error);
            }
        });
        assertTrue(await(deleted).success);

        List<MemoirsList> memoirs = list();
        assertEquals(1, memoirs.size());
        assertEquals(kept, memoirs.get(0).personId);
        assertNotEquals(personId, memoirs.get(0).personId);
    }

    /** As MemoirsFragment asks: size 1, page 0, sort 0. */
    private List<MemoirsList> list() {
        AtomicReference<List<MemoirsList>> memoirs = new AtomicReference<>();
        source.getMemoirList(token, 1, 0, 0, new MemoirSource.MemoirListCallback() {
            @Override
            public void onMemoirsLoaded(List<MemoirsList> list) {
                memoirs.set(list);
            }

            @Override
            public void onError(Throwable error) {
                failure.set(error);
            }
        });
        return await(memoirs);
    }
}
