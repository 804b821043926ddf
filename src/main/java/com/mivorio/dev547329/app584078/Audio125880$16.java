/*
 * Callback bound to one AudioItem: a result is passed to an owner method together with that item,
 * and an error whose int argument is -3 or -1 stores its string in owner.lastBadHtml.
 */
package com.mivorio.dev547329.app584078;

final class Audio125880$16 implements ExpandListener.PlaylistCallback
{
    final Audio125880 owner;
    final AudioItem audioItem;

    Audio125880$16(Audio125880 audio, AudioItem audioitem)
    {
        owner = audio;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio125880.access$3100(owner, audioItem, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
