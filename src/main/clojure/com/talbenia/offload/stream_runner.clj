(ns com.talbenia.offload.stream-runner
  "The worker: runs one request from standard input and writes its response
  to standard output."
  (:require [com.talbenia.offload.jar :refer [deserialize serialize]])
  (:import (java.io StringWriter)))

(defn- run
  "Runs the request {:ns :fx}: requires ns, when given, then calls fx.
  Returns {:result :out :err}; a Throwable thrown is the :result."
  [{:keys [ns fx]}]
  (let [out (StringWriter.)
        err (StringWriter.)
        result (binding [*out* out
                         *err* err]
                 (try
                   (when ns
                     (require (symbol ns)))
                   (fx)
                   (catch Throwable t
                     t)))]
    {:result result :out (str out) :err (str err)}))

(defn -main
  "Reads one serialized request from standard input and writes the
  serialized response to standard output."
  []
  (doto System/out
    (.write ^bytes (serialize (run (deserialize (.readAllBytes System/in)))))
    (.flush))
  (shutdown-agents))
