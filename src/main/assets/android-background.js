// Injected at document start into the dashboard's origin: the page's side of BackgroundBridge.
(function () {
  if (window.AivaAndroidBackground || typeof aivaBackgroundHost === "undefined") return;
  var host = aivaBackgroundHost, counter = 0, waiting = {};
  // Each call resolves with the ok of the "reply" that echoes its request number.
  function call(type, id) {
    var request = String(++counter);
    return new Promise(function (resolve) {
      waiting[request] = resolve;
      host.postMessage(JSON.stringify({ type: type, request: request, id: id || "" }));
    });
  }
  window.AivaAndroidBackground = {
    hello: function () { return call("hello"); },
    prepare: function (id) { return call("prepare", id); },
    active: function (id) { return call("active", id); },
    ended: function (id) { return call("ended", id); },
    logout: function () { return call("logout"); },
    receive: function (type, data) {
      if (type === "reply") {
        var resolve = waiting[data.request];
        delete waiting[data.request];
        if (resolve) resolve(data.ok === true);
        return;
      }
      window.dispatchEvent(new CustomEvent("aiva-android-background", { detail: { type: type, data: data } }));
    }
  };
})();
